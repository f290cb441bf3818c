/*
 * Base for typed message handlers: handle gets the value and a Bootstrap and returns a boolean,
 * and the package-private client setter stores a Bootstrap.
 */
package android_serialport_api;

public abstract class AbstractHandler<T> {
    private Bootstrap client;

    public abstract boolean handle(T data, Bootstrap client) throws Exception;

    void client(Bootstrap client) {
        this.client = client;
    }
}
