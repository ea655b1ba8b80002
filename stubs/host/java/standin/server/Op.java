/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * One server operation (one ACTION_NAME of a JSON server). Registered on a {@link JsonServer}
 * with {@code server.json(PATH).op("NAME", op)}; called with the state locked, one call at a
 * time, so an op may read and change {@link State} freely.
 */
public interface Op {

    Reply handle(Call call) throws Exception;
}
