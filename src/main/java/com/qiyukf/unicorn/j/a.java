package com.qiyukf.unicorn.j;

/**
 * The UI theme, which a caller sets through a(int); d() says whether a theme colour has been set,
 * and c().b() gives it.
 */
public final class a {

    private static final a instance = new a();

    private Integer colour;

    public static a a() {
        return instance;
    }

    public void a(int colour) {
        this.colour = colour;
    }

    public a c() {
        return this;
    }

    public int b() {
        return colour;
    }

    public boolean d() {
        return colour != null;
    }
}
