package com.qiyukf.unicorn.j;

/**
 * The UI theme, which a caller sets through a(int); d() says whether a theme colour has been set,
 * and c().b() gives it.
 */
public final class a {

    private static final a f = new a();

    private Integer g;

    public static a a() {
        return f;
    }

    public void a(int colour) {
        g = colour;
    }

    public a c() {
        return this;
    }

    public int b() {
        return g;
    }

    public boolean d() {
        return g != null;
    }
}
