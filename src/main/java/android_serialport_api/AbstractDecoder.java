/*
 * Base for turning a received byte array into one typed message; decode may throw any Exception.
 */
package android_serialport_api;

public abstract class AbstractDecoder<T> {
    public abstract T decode(byte[] bytes) throws Exception;
}
