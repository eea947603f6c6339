/*
 * Callback that receives a value of type T and a throwable in one call.
 */
package ch.idinfo.android.travdom;

public interface ObjectConsumer<T>
{
   void accept(final T obj, final Throwable ex);
}
