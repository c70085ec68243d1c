/*
 * Every method here is static, returns nothing and has an empty body, so a call has no effect
 * whatever is passed. Each takes a c_2 listener and a c_2.a_2 event first, then the payload of one
 * callback, and none of the arguments is read.
 */
package v4;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.audio.e_2;
import com.google.android.exoplayer2.j2_2;
import com.google.android.exoplayer2.k1_2;
import com.google.android.exoplayer2.k2_2;
import com.google.android.exoplayer2.l3_2;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.o_2;
import com.google.android.exoplayer2.w1_2;

import java.util.List;

import q5.m_2;
import q5.p_2;

import w4.g_2;

/**
 * No-op default implementations of the {@link c_2} callbacks.
 */
public final class b_2 {
    /**
     * A, b, d0 and k accept an Exception and drop it, so errors routed here are neither logged nor
     * rethrown.
     */
    public static void A(c_2 listener, c_2.a_2 event, Exception error) {}

    public static void B(c_2 listener, c_2.a_2 event) {}

    public static void C(c_2 listener, c_2.a_2 event, int count, long time) {}

    public static void D(c_2 listener, c_2.a_2 event, boolean value) {}

    public static void E(c_2 listener, c_2.a_2 event, boolean value) {}

    /**
     * F, G and H share the same load and data parameter types, so only the name tells them apart;
     * calling the wrong one still compiles.
     */
    public static void F(c_2 listener, c_2.a_2 event, m_2 load, p_2 data) {}

    public static void G(c_2 listener, c_2.a_2 event, m_2 load, p_2 data) {}

    public static void H(c_2 listener, c_2.a_2 event, m_2 load, p_2 data) {}

    /**
     * Deprecated methods are as empty as the rest; they stay callable, but the compiler warns any
     * caller.
     */
    @Deprecated
    public static void I(c_2 listener, c_2.a_2 event, boolean value) {}

    public static void J(c_2 listener, c_2.a_2 event, @Nullable com.google.android.exoplayer2.r1_2 item, int value) {}

    public static void K(c_2 listener, c_2.a_2 event, w1_2 value) {}

    public static void L(c_2 listener, c_2.a_2 event, Metadata metadata) {}

    public static void M(c_2 listener, c_2.a_2 event, boolean flag, int value) {}

    public static void N(c_2 listener, c_2.a_2 event, j2_2 value) {}

    public static void O(c_2 listener, c_2.a_2 event, int value) {}

    public static void P(c_2 listener, c_2.a_2 event, int value) {}

    /**
     * The error is nullable here, and since it is never read, passing null causes no exception.
     */
    public static void Q(c_2 listener, c_2.a_2 event, @Nullable PlaybackException error) {}

    public static void R(c_2 listener, c_2.a_2 event) {}

    @Deprecated
    public static void S(c_2 listener, c_2.a_2 event, boolean flag, int value) {}

    @Deprecated
    public static void T(c_2 listener, c_2.a_2 event, int value) {}

    /**
     * No reference to output is kept, so passing an object here does not extend its lifetime.
     */
    public static void U(c_2 listener, c_2.a_2 event, Object output, long time) {}

    public static void V(c_2 listener, c_2.a_2 event, int value) {}

    @Deprecated
    public static void W(c_2 listener, c_2.a_2 event) {}

    @Deprecated
    public static void X(c_2 listener, c_2.a_2 event) {}

    public static void Y(c_2 listener, c_2.a_2 event, boolean value) {}

    public static void Z(c_2 listener, c_2.a_2 event, int first, int second) {}

    public static void a(c_2 listener, c_2.a_2 event, e_2 audio) {}

    public static void a0(c_2 listener, c_2.a_2 event, int value) {}

    public static void b(c_2 listener, c_2.a_2 event, Exception error) {}

    public static void b0(c_2 listener, c_2.a_2 event, l3_2 value) {}

    @Deprecated
    public static void c(c_2 listener, c_2.a_2 event, String name, long time) {}

    public static void c0(c_2 listener, c_2.a_2 event, p_2 data) {}

    public static void d(c_2 listener, c_2.a_2 event, String name, long first, long second) {}

    public static void d0(c_2 listener, c_2.a_2 event, Exception error) {}

    public static void e(c_2 listener, c_2.a_2 event, String name) {}

    @Deprecated
    public static void e0(c_2 listener, c_2.a_2 event, String name, long time) {}

    /**
     * f, g and h0 each take a w4.e_2 and ignore it; p and q below add an int index to the same
     * type.
     */
    public static void f(c_2 listener, c_2.a_2 event, w4.e_2 stats) {}

    public static void f0(c_2 listener, c_2.a_2 event, String name, long first, long second) {}

    public static void g(c_2 listener, c_2.a_2 event, w4.e_2 stats) {}

    public static void g0(c_2 listener, c_2.a_2 event, String name) {}

    @Deprecated
    public static void h(c_2 listener, c_2.a_2 event, k1_2 format) {}

    public static void h0(c_2 listener, c_2.a_2 event, w4.e_2 stats) {}

    public static void i(c_2 listener, c_2.a_2 event, k1_2 format, @Nullable g_2 evaluation) {}

    /**
     * Argument order differs between methods: i0 takes the time before the count, while C takes
     * the count before the time.
     */
    public static void i0(c_2 listener, c_2.a_2 event, long time, int count) {}

    public static void j(c_2 listener, c_2.a_2 event, long time) {}

    @Deprecated
    public static void j0(c_2 listener, c_2.a_2 event, k1_2 format) {}

    public static void k(c_2 listener, c_2.a_2 event, Exception error) {}

    public static void k0(c_2 listener, c_2.a_2 event, k1_2 format, @Nullable g_2 evaluation) {}

    public static void l(c_2 listener, c_2.a_2 event, int value, long first, long second) {}

    /**
     * Three ints and a float, such as 1920, 1080, 0 and 1.0f, are accepted and all discarded.
     */
    @Deprecated
    public static void l0(c_2 listener, c_2.a_2 event, int first, int second, int third, float ratio) {}

    public static void m(c_2 listener, c_2.a_2 event, k2_2.b_2 value) {}

    public static void m0(c_2 listener, c_2.a_2 event, float value) {}

    /**
     * The raw List accepts a list of any element type without a generic check, and its contents
     * are never touched.
     */
    @Deprecated
    public static void n(c_2 listener, c_2.a_2 event, List items) {}

    public static void o(c_2 listener, c_2.a_2 event, x5.e_2 value) {}

    @Deprecated
    public static void p(c_2 listener, c_2.a_2 event, int index, w4.e_2 stats) {}

    @Deprecated
    public static void q(c_2 listener, c_2.a_2 event, int index, w4.e_2 stats) {}

    @Deprecated
    public static void r(c_2 listener, c_2.a_2 event, int index, String name, long time) {}

    @Deprecated
    public static void s(c_2 listener, c_2.a_2 event, int index, k1_2 format) {}

    /**
     * The o_2 value is ignored like every other payload, so no state on the listener changes.
     */
    public static void t(c_2 listener, c_2.a_2 event, o_2 value) {}

    public static void u(c_2 listener, c_2.a_2 event, int value, boolean flag) {}

    public static void v(c_2 listener, c_2.a_2 event) {}

    public static void w(c_2 listener, c_2.a_2 event) {}

    public static void x(c_2 listener, c_2.a_2 event) {}

    @Deprecated
    public static void y(c_2 listener, c_2.a_2 event) {}

    /**
     * z takes one int and ignores it, as do O, P, T, V and a0.
     */
    public static void z(c_2 listener, c_2.a_2 event, int value) {}
}
