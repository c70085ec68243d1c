/*
 * Merges the four supertypes k2_2.d, a0_2, e_2.a_2 and s_2 into one interface and adds its own
 * abstract methods, so an implementer must supply all of them. Some methods share a parameter
 * list: d and g take a name, timestamp and duration, and f and n take a format with an optional
 * evaluation, so callers must pick the right letter.
 */
package v4;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.s_2;
import com.google.android.exoplayer2.k1_2;
import com.google.android.exoplayer2.k2_2;

import i6.e_2;

import java.util.List;

import q5.a0_2;
import q5.t_2;

import w4.g_2;

public interface a_2 extends k2_2.d, a0_2, e_2.a_2, s_2 {
    void C(c_2 listener);

    void E(List<t_2.b_2> periods, @Nullable t_2.b_2 period);

    void Q();

    void T(k2_2 player, Looper looper);

    void b(Exception error);

    void c(String name);

    void d(String name, long timestampMs, long durationMs);

    void e(String name);

    void f(k1_2 format, @Nullable g_2 evaluation);

    void g(String name, long timestampMs, long durationMs);

    void i(int count, long elapsedMs);

    void j(w4.e_2 stats);

    void k(w4.e_2 stats);

    void l(Object output, long timestampMs);

    void n(k1_2 format, @Nullable g_2 evaluation);

    void p(w4.e_2 stats);

    void q(long positionUs);

    void r(Exception error);

    void release();

    void s(Exception error);

    void u(w4.e_2 stats);

    void x(int size, long sizeMs, long elapsedMs);

    void y(long offsetUs, int count);
}
