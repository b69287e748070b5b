// Stand-in for Flutter's embedding (no registry serves it): values pass as they are.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    @Override
    public Object encode(Object value) {
        return value;
    }
}
