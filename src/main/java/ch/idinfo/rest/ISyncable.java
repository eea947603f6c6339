package ch.idinfo.rest;

import org.joda.time.DateTime;

/**
 * An object synchronised from the server by id: a local copy is inserted when its id is new and
 * rewritten when the server's dateMutation is later than the local one.
 */
public interface ISyncable {

  int getId();

  DateTime getDateMutation();

  void setDateMutation(DateTime dateMutation);
}
