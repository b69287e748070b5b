// Stand-in for Flutter's embedding (no registry serves it): a codec turns a value into the Java
// object the other side decodes, with no bytes between.
package io.flutter.plugin.common;

public interface MethodCodec {
    Object encode(Object value);
}
