/*
 * Presents the same two-row payment picker as a Material bottom sheet, with a price line whose
 * currency symbol and decimals are drawn smaller. onCreateDialog sets the sheet style and
 * animation, and onCreateView binds views, wires clicks and fills rows from the overseas flag and
 * its builder. onStart then sets the sheet's peek height to the measured content so it opens
 * fully. A row tap checks the network, starts the payment, clears the dismiss listener and closes
 * the sheet. Any other close (swipe, back, outside tap) still reaches the listener through
 * onDismiss.
 */
package com.pelnemex.payment.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelnemex.common.network.NetWorkUtil;
import com.pelnemex.common.util.ToastUtil;
import com.pelnemex.payment.R;
import com.pelnemex.payment.api.ChinaPay;
import com.pelnemex.payment.api.OverseaPay;
import com.pelnemex.payment.helper.PayPalHelper;
import com.pelnemex.payment.logic.AliPayLogic;
import com.pelnemex.payment.logic.GooglePayLogic;
import com.pelnemex.payment.logic.PayPalPayLogic;
import com.pelnemex.payment.logic.WeChatPayLogic;
import com.pelnemex.payment.util.PayUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Material bottom-sheet form of the payment picker. Row 1 is PayPal or Alipay, and row 2 is Google
 * Pay or WeChat Pay, depending on the overseas flag. Builders must be set before the view is
 * created; they are kept in the saved state.
 */
public class PayBottomDialogFragment extends BottomSheetDialogFragment {

    /**
     * Read in refreshData and again on each row tap; restored from the saved Bundle in onCreate.
     */
    private boolean bOversea;
    private RelativeLayout rlPayment1;
    private RelativeLayout rlPayment2;
    private View vDivider;
    private ImageView ivPayment1;
    private ImageView ivPayment2;
    private TextView tvPayment1;
    private TextView tvPayment2;
    private TextView tvPrice;

    private OverseaPay.PayBuilder mOverseaPayBuilder;
    private ChinaPay.PayBuilder mChinaPayBuilder;

    /**
     * Kept so fixHeight, which runs in onStart after onCreateView, can measure it and reach its
     * parent sheet.
     */
    private View mContentView;
    /**
     * Called from onDismiss; a row tap nulls it first, so it only hears closes made without
     * choosing a payment.
     */
    private OnDialogDismissListener mDismissListener;

    /**
     * Needed so the FragmentManager can re-create the fragment; the state then comes from the
     * saved Bundle.
     */
    public PayBottomDialogFragment() {

    }

    public void setOversea(boolean bOversea) {
        this.bOversea = bOversea;
    }

    public boolean isOversea() {
        return bOversea;
    }

    public void setChinaPayBuilder(ChinaPay.PayBuilder payBuilder) {
        this.mChinaPayBuilder = payBuilder;
    }

    public void setOverseaPayBuilder(OverseaPay.PayBuilder payBuilder) {
        this.mOverseaPayBuilder = payBuilder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system re-creates gets back the flag and builders it was shown with.
        if (savedInstanceState != null) {
            // Keys match onSaveInstanceState; missing entries give false or null, the same as
            // unset setters.
            bOversea = savedInstanceState.getBoolean("oversea");
            mChinaPayBuilder = (ChinaPay.PayBuilder) savedInstanceState.getSerializable("chinaPayBuilder");
            mOverseaPayBuilder = (OverseaPay.PayBuilder) savedInstanceState.getSerializable("overseaPayBuilder");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("oversea", bOversea);
        outState.putSerializable("chinaPayBuilder", mChinaPayBuilder);
        outState.putSerializable("overseaPayBuilder", mOverseaPayBuilder);
    }

    /**
     * Returns a bare instance; the flag and a builder must still be set before it is shown.
     */
    public static PayBottomDialogFragment newInstance() {
        return new PayBottomDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no context the themed sheet can't be built, so the default dialog is used.
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.PaymentBottomSheetDialog);
        if (dialog.getWindow() != null) {
            // Set on the window attributes before the dialog is shown, so the style's enter and
            // exit animations apply.
            dialog.getWindow().getAttributes().windowAnimations = R.style.PaymentSheetAnimation;
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the bottom sheet places the returned view in its own
        // container.
        mContentView = inflater.inflate(R.layout.fragment_pay_bottom, container, false);

        tvPrice = mContentView.findViewById(R.id.tv_price);
        rlPayment1 = mContentView.findViewById(R.id.rl_payment_1);
        rlPayment2 = mContentView.findViewById(R.id.rl_payment_2);
        ivPayment1 = mContentView.findViewById(R.id.iv_payment_1);
        ivPayment2 = mContentView.findViewById(R.id.iv_payment_2);
        tvPayment1 = mContentView.findViewById(R.id.tv_payment_1);
        tvPayment2 = mContentView.findViewById(R.id.tv_payment_2);
        vDivider = mContentView.findViewById(R.id.v_divider);

        initView();
        refreshData();

        return mContentView;
    }

    private void initView() {

        rlPayment1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the tap returns early: the sheet stays open and the dismiss
                // listener is kept.
                if (!NetWorkUtil.isNetConnect(getContext())) {
                    if (getActivity() != null) {
                        ToastUtil.showSafe(getContext(), R.string.payment_network_unavailable);
                    }
                    return;
                }
                if (isOversea()) {
                    // 海外PayPal h5支付
                    paypalPayH5();
                } else {
                    // 国内支付宝支付
                    aliPay(mChinaPayBuilder.isSubscription());
                }
                // Cleared before dismiss because onDismiss runs as part of it; a payment tap would
                // otherwise be reported as a plain close.
                mDismissListener = null;
                dismiss();
            }
        });

        rlPayment2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetWorkUtil.isNetConnect(getContext())) {
                    if (getActivity() != null) {
                        ToastUtil.showSafe(getContext(), R.string.payment_network_unavailable);
                    }
                    return;
                }
                if (isOversea()) {
                    // google支付
                    googlePay();
                } else {
                    // 国内微信支付
                    wechatPay();
                }
                mDismissListener = null;
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the content view is only inside the sheet's container once the
        // dialog is shown.
        fixHeight();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    private void fixHeight() {
        if (mContentView == null) {
            return;
        }

        // The parent is the bottom sheet container; BottomSheetBehavior.from throws
        // IllegalArgumentException if that view has no such behavior.
        View view = (View) mContentView.getParent();
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(view);

        // Measure without constraints to get the full content height.
        mContentView.measure(0, 0);
        // Set bottomSheetBehavior's peek height.
        bottomSheetBehavior.setPeekHeight(mContentView.getMeasuredHeight());

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        // Anchors the sheet to the top center of its coordinator layout.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        view.setLayoutParams(params);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs for every close, including the dismiss after a row tap, which is why those taps
        // null the listener first.
        super.onDismiss(dialogInterface);
        if (mDismissListener != null) {
            mDismissListener.dismiss();
        }
    }

    private void refreshData() {

        if (isOversea()) {
            // 海外支付
            if (mOverseaPayBuilder != null) {
                // 设置价格
                setPrice(mOverseaPayBuilder.getShowPrice());
                // 是否隐藏google支付
                hideGooglePay(mOverseaPayBuilder.isHideGooglePay());
            }

            ivPayment1.setImageResource(R.drawable.payment_ic_paypal);
            tvPayment1.setText(R.string.payment_paypal);
            rlPayment2.setVisibility(View.VISIBLE);
            ivPayment2.setImageResource(R.drawable.payment_ic_google_pay);
            tvPayment2.setText(R.string.payment_google_pay);

        } else {
            // 国内支付
            if (mChinaPayBuilder != null) {
                // 设置价格
                setPrice(mChinaPayBuilder.getShowPrice());
            }

            ivPayment1.setImageResource(R.drawable.payment_ic_alipay);
            tvPayment1.setText(R.string.payment_alipay);

            // 订阅类型不显示微信
            if (mChinaPayBuilder != null && mChinaPayBuilder.isSubscription()) {
                // INVISIBLE rather than GONE keeps row 2's space, so the sheet keeps its height
                // when WeChat is hidden for a subscription.
                rlPayment2.setVisibility(View.INVISIBLE);
            } else {
                rlPayment2.setVisibility(View.VISIBLE);
            }

            ivPayment2.setImageResource(R.drawable.payment_ic_wechat);
            tvPayment2.setText(R.string.payment_wechat);
        }

    }

    /**
     * 隐藏google支付
     */
    private void hideGooglePay(boolean isHide) {
        // Row and divider are switched together so no divider is left with nothing below it.
        if (isHide) {
            rlPayment2.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
        } else {
            rlPayment2.setVisibility(View.VISIBLE);
            vDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置价格
     */
    public void setPrice(String price) {
        if (tvPrice != null) {
            // A null from adjustMoneySize, as for a null price, is passed to setText as is.
            tvPrice.setText(adjustMoneySize(price));
        }
    }

    /**
     * 支付宝支付
     */
    public void aliPay(boolean isSubscription) {
        // Returns quietly if detached, since the payment logic needs a live activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The build's Alipay has no agreement (subscription) order, so a subscription is paid as
        // one order.
        new AliPayLogic(getActivity()).pay(mChinaPayBuilder.getToken(),
                mChinaPayBuilder.getProductJson(), true);
    }

    /**
     * 微信支付
     */
    public void wechatPay() {
        FragmentActivity activity = getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }

        // Needs mChinaPayBuilder set; if WeChat is missing, only a toast is shown and the sheet
        // still closes.
        if (PayUtil.isWeChatInstalled(context)) {
            new WeChatPayLogic(activity).pay(
                    mChinaPayBuilder.getToken(),
                    mChinaPayBuilder.getProductJson(),
                    mChinaPayBuilder.getPaymentAccount(),
                    mChinaPayBuilder.getAppId());
        } else {
            if (getActivity() != null) {
                ToastUtil.showSafe(getContext(), R.string.payment_wechat_not_installed);
            }
        }
    }

    /**
     * paypal支付
     */
    public void paypalPay() {
        // Starts PayPal through the helper singleton with data from the overseas builder; the row
        // tap calls paypalPayH5.
        PayPalHelper.getInstance().doPayPalPay(getActivity(), mOverseaPayBuilder.getToken(), mOverseaPayBuilder.getPayPalName(),
                mOverseaPayBuilder.getPayPalPrice(), mOverseaPayBuilder.getCurrency(), mOverseaPayBuilder.getPayPalSku());
    }

    /**
     * paypal支付
     */
    public void paypalPayH5() {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        // Sends the overseas builder's SKU and token, with fixed values for the second to fourth
        // arguments.
        new PayPalPayLogic(activity).pay(mOverseaPayBuilder.getPayPalSku(), 1, null, null,
                mOverseaPayBuilder.getToken());
    }

    /**
     * google支付
     */
    public void googlePay() {
        FragmentActivity activity = getActivity();
        Context context = getContext();
        if (activity == null || context == null) {
            return;
        }

        // Both Play services and the Play store must be present; otherwise a toast is shown and no
        // order is started.
        if (PayUtil.isGoogleServicesInstalled(context) && PayUtil.isGooglePlayInstalled(context)) {
            new GooglePayLogic(activity).pay(mOverseaPayBuilder.getToken(), mOverseaPayBuilder.googleSku);
        } else {
            if (getActivity() != null) {
                ToastUtil.showSafe(getContext(), R.string.payment_google_play_unavailable);
            }
        }
    }

    /**
     * Drops every ".00", then finds the first digit (start) and the first non-digit after it
     * (end). Text before start is set at half size and text from end on at 0.6 size. Example:
     * "¥12.50" gives start 1 and end 3, so "¥" is drawn at 0.5 and ".50" at 0.6, and "12" stays
     * full size. Any exception, including a null price, returns null.
     */
    private SpannableStringBuilder adjustMoneySize(String money) {
        try {
            String tempMoney = money.replace(".00", "");
            int start = -1;
            int end = -1;
            for (int i = 0; i < tempMoney.length(); i++) {
                // Only the first digit sets start; later digits are ignored once it is set.
                if (Character.isDigit(tempMoney.charAt(i)) && start == -1) {
                    start = i;
                }
                // end is only set after start, so it marks where the first run of digits ends.
                if (!Character.isDigit(tempMoney.charAt(i)) && start != -1 && end == -1) {
                    end = i;
                }
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(tempMoney);
            ssb.setSpan(new RelativeSizeSpan(0.5f), 0, start == -1 ? 0 : start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(0.6f), end == -1 ? tempMoney.length() : end, tempMoney.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The listener is cleared when a row is tapped, so a reused instance needs it set again before
     * the next show.
     */
    public void setOnDialogDismissListener(OnDialogDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Called from onDismiss when the sheet closes without a payment row having been tapped.
     */
    public interface OnDialogDismissListener {
        void dismiss();
    }


}
