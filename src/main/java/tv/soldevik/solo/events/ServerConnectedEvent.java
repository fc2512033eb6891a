/*
 * An empty marker class; receivers react to its type alone.
 */
package tv.soldevik.solo.events;

public class ServerConnectedEvent {
}
