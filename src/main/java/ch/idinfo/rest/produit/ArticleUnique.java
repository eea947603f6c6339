/*
 * Adds no members, so it has exactly Produit's fields and ISyncable behaviour.
 */
package ch.idinfo.rest.produit;

public class ArticleUnique extends Produit {
}
