/*
 * Extends Connection without adding members, so it carries exactly the same fields.
 */
package ch.idinfo.rest.user;

public class AuthConnection extends Connection {

}
