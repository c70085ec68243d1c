/*
 * Creates orders on the server and fetches the pay info for each provider through OrderApiHelper,
 * turning every failed or incomplete reply into a logged null. The Alipay and WeChat lookups first
 * create a transaction and take its id. They then request the provider's pay info for that id and
 * write the id back into the returned data, so payment code can report against it later.
 */
package com.pelnemex.payment.logic;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.payment.bean.AliPayBean;
import com.pelnemex.payment.bean.AlipayAgreementTransactionBean;
import com.pelnemex.payment.bean.PayPalTransactionBean;
import com.pelnemex.payment.bean.TransactionBean;
import com.pelnemex.payment.bean.TransactionBean.DataBean.TransactionsBean;
import com.pelnemex.payment.bean.WechatPayBean;
import com.pelnemex.payment.helper.OrderApiHelper;

import java.util.List;

public class OrderLogic {
    private static String TAG = OrderLogic.class.getSimpleName();

    /**
     * Uses only the first transaction of the created order; a second request then fetches the
     * Alipay pay info for that transaction id.
     */
    public static AliPayBean getAliOrderInfo(String token, String product) {
        List<TransactionsBean> list = createTransaction(token, product);
        if (list == null || list.size() == 0) {
            return null;
        }
        String orderId = list.get(0).getTransaction_id();
        AliPayBean aliPayBean = OrderApiHelper.getAliOrderInfo(token, orderId);
        if (aliPayBean == null || aliPayBean.getData() == null) {
            Logger.d(TAG, "aliPayBean is null !");
            return null;
        }
        // Storing the id here is what lets AliPayLogic read getTransactionId when it reports the
        // SDK result.
        aliPayBean.getData().setTransactionId(orderId);
        return aliPayBean;
    }

    /**
     * Same as getAliOrderInfo, except that the order comes from the agreement creation request,
     * which returns a single transaction rather than a list; the pay info request is the same.
     */
    public static AliPayBean getAliPayAgreementOrderInfo(String token, String product) {
        AlipayAgreementTransactionBean.DataBean.TransactionsBean transactionsBean = createAlipayAgreementTransaction(token, product);
        if (transactionsBean == null) {
            return null;
        }
        String orderId = transactionsBean.getTransaction_id();
        AliPayBean aliPayBean = OrderApiHelper.getAliOrderInfo(token, orderId);
        if (aliPayBean == null || aliPayBean.getData() == null) {
            Logger.d(TAG, "AlipayAgreement aliPayBean is null !");
            return null;
        }
        aliPayBean.getData().setTransactionId(orderId);
        return aliPayBean;
    }

    /**
     * Creates the order the same way as the Alipay path, then asks for WeChat pay info with the
     * payment account and app id alongside the first transaction id.
     */
    public static WechatPayBean getWeChatOrderInfo(String token, String product, String paymentAccount, String appId) {
        List<TransactionsBean> list = createTransaction(token, product);
        if (list == null || list.size() == 0) {
            return null;
        }
        String orderId = list.get(0).getTransaction_id();
        WechatPayBean wechatPayBean = OrderApiHelper.getWechatPayOrderInfo(token, paymentAccount, orderId, appId);
        if (wechatPayBean == null || wechatPayBean.getData() == null) {
            Logger.d(TAG, "wechatPayBean is null !");
            return null;
        }
        wechatPayBean.getData().setTransactionId(orderId);
        return wechatPayBean;
    }

    /**
     * Returns null if the reply, its data or its transaction list is missing, or if the list is
     * empty, so a non-null result always has at least one element. The reply's status is not
     * checked here.
     */
    private static List<TransactionsBean> createTransaction(String token, String product) {
        TransactionBean transactionBean = OrderApiHelper.createTransaction(token, product);
        if (transactionBean == null) {
            Logger.d(TAG, "transactionBean is null !");
            return null;
        }
        if (transactionBean.getData() == null) {
            Logger.d(TAG, "transactionBean.getData() is null !");
            return null;
        }
        List<TransactionsBean> transactionsBeanList = transactionBean.getData().getTransactions();
        if (transactionsBeanList == null || transactionsBeanList.size() == 0) {
            Logger.d(TAG, "transactionBean.getData().getTransactions() is null !");
            return null;
        }
        return transactionsBeanList;
    }

    /**
     * Unlike createTransaction, this also rejects any reply whose status is not 200 and logs the
     * server's message.
     */
    private static AlipayAgreementTransactionBean.DataBean.TransactionsBean createAlipayAgreementTransaction(String token, String product) {
        AlipayAgreementTransactionBean transactionBean = OrderApiHelper.createAlipayAgreementTransaction(token, product);
        if (transactionBean == null) {
            Logger.d(TAG, "AlipayAgreement transactionBean is null !");
            return null;
        }
        if (transactionBean.getStatus() != 200) {
            Logger.d(TAG, "AlipayAgreement transactionBean.getStatus() is not 200. message = " + transactionBean.getMessage());
            return null;
        }
        if (transactionBean.getData() == null) {
            Logger.d(TAG, "AlipayAgreement transactionBean.getData() is null !");
            return null;
        }

        AlipayAgreementTransactionBean.DataBean.TransactionsBean transaction = transactionBean.getData().getTransactions();
        if (transaction == null) {
            Logger.d(TAG, "AlipayAgreement transactionBean.getData().getTransaction() is null !");
            return null;
        }
        return transaction;
    }

    /**
     * Follows the same null and status 200 checks as createAlipayAgreementTransaction and returns
     * the single transaction, or null if any check fails.
     */
    public static PayPalTransactionBean.DataBean.TransactionBean createPayPalTransaction(String token, String product) {
        PayPalTransactionBean transactionBean = OrderApiHelper.createPayPalTransaction(token, product);
        if (transactionBean == null) {
            Logger.d(TAG, "PayPal transactionBean is null !");
            return null;
        }
        if (transactionBean.getStatus() != 200) {
            Logger.d(TAG, "PayPal transactionBean.getStatus() is not 200. message = " + transactionBean.getMessage());
            return null;
        }
        if (transactionBean.getData() == null) {
            Logger.d(TAG, "PayPal transactionBean.getData() is null !");
            return null;
        }

        PayPalTransactionBean.DataBean.TransactionBean transaction = transactionBean.getData().getTransaction();
        if (transaction == null) {
            Logger.d(TAG, "PayPal transactionBean.getData().getTransaction() is null !");
            return null;
        }
        return transaction;
    }

}
