// Stand-in for Flutter's embedding (no registry serves it): the type of a platform view factory's
// creation-argument codec; creation arguments pass as Java objects here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
