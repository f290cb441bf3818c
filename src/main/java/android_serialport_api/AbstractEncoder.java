/*
 * Base for turning one typed message into the byte array to send; encode may throw any Exception.
 */
package android_serialport_api;

public abstract class AbstractEncoder<T>  {
    public abstract byte[] encode(T msg) throws Exception;
}
