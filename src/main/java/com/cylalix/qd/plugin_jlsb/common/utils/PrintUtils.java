/*
 * Formats a payment receipt from a WayBillInfo for three kinds of output: text lines sent over a
 * BlueToothService (a two-copy thermal layout and a one-copy stylus layout), an array of
 * code-prefixed strings returned to the caller, and calls on a Newland Printer that print two
 * copies. Every public entry point first copies merchantId into merchantCode when isMerId is set,
 * and replaces merchantName with a non-empty short name, so each one changes the passed-in object.
 * Field values are mostly right-aligned with characterModify, and the amount line is padded by the
 * amount's length, so values end in the same column. The mode type string chooses between a
 * terminal-number-plus-card-number block and a phone-number line.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.example.bluedemo.BlueToothService;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.ThrowType;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

public class PrintUtils {

    /**
     * Mode type code for which receipts add the terminal number line and the card number masked by
     * AppUtils.getBankNoWithStar.
     */
    private static final String SWEEP_PAY = "0";
    /**
     * Mode type code for which receipts show the payer's mobile number instead of a card number;
     * any other mode type gets neither line.
     */
    private static final String QR_PAY = "1";

    /**
     * Sends a cardholder copy and a merchant copy to the Bluetooth service, one PrintCharacters
     * call per text line, with blank lines and a dashed rule between the copies; only the merchant
     * copy ends with a signature label.
     */
    public static void printPaperThermal(Context mContext, WayBillInfo waybillInfo, BlueToothService mBTService) {
        // Rewrites fields on the caller's object before printing; the same overwrite runs in every
        // public method here, so a later call on the same object sees the already replaced values.
        if(waybillInfo.isMerId){
            waybillInfo.setMerchantCode(waybillInfo.getMerchantId());
        }
        if(!TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
            waybillInfo.setMerchantName(waybillInfo.getMerchantShortName());
        }
        // Raw bytes written ahead of any text; the stylus method writes the same sequence but with
        // 0x00 as its last byte instead of 0x02.
        byte[] bt = new byte[]{27, 56, 0x02};
        mBTService.write(bt);
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("客户联" + "\n");
        mBTService.PrintCharacters("CARDHOLDER COPY" + "\n");
        mBTService.PrintCharacters("        " + "\n");
        // Terminal number appears only for mode "0"; equals is called on the constant, so a null
        // mode type simply matches nothing and skips the line.
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("终端编号： " + characterModify(waybillInfo.getPsamNo()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getOrderId())) {
            mBTService.PrintCharacters("订单编号： " + characterModify(waybillInfo.getOrderId()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getMerchantCode())) {
            mBTService.PrintCharacters("商户编号： " + characterModify(waybillInfo.getMerchantCode()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getMerchantName())) {
            mBTService.PrintCharacters("商户名称： " + characterModify(waybillInfo.getMerchantName()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getAcountName())) {
            mBTService.PrintCharacters("操作员：   " + characterModify(waybillInfo.getAcountName()) + "\n");
        }
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            // Card and phone lines are picked by mode type; for any mode other than "0" or "1"
            // neither line is printed.
            mBTService.PrintCharacters("卡 号：     " + AppUtils.getBankNoWithStar(waybillInfo.getMainCardAcount()) + "\n");
        } else if (QR_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("付款手机号：        " + waybillInfo.getMobile() + "\n");
        }
        mBTService.PrintCharacters("交 易：                    消费" + "\n");
        // Record id, date and time have no null check; a null value is printed as the text "null"
        // through string concatenation.
        mBTService.PrintCharacters("凭证号：                 " + waybillInfo.getRecordId() + "\n");
        mBTService.PrintCharacters("日期：               " + waybillInfo.getTransDate() + "\n");
        mBTService.PrintCharacters("时间：                 " + waybillInfo.getTransTime() + "" + "\n");
        mBTService.PrintCharacters("        " + "\n");
        // Padding shrinks by one space for each extra character of the amount so the amount ends
        // in the same column, e.g. "1.00" (length 4) gets one more leading space than "10.00"
        // (length 5). An amount shorter than 4 or longer than 10 characters prints no amount line
        // at all, and a null amount throws NullPointerException.
        if (waybillInfo.getAmount().length() == 4) {
            mBTService.PrintCharacters("消费金额：             " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 5) {
            mBTService.PrintCharacters("消费金额：            " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 6) {
            mBTService.PrintCharacters("消费金额：           " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 7) {
            mBTService.PrintCharacters("消费金额：          " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 8) {
            mBTService.PrintCharacters("消费金额：         " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 9) {
            mBTService.PrintCharacters("消费金额：        " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 10) {
            mBTService.PrintCharacters("消费金额：       " + "RMB " + waybillInfo.getAmount() + "\n");
        }
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        // Dashed rule separates the cardholder copy from the merchant copy; the blank lines around
        // it feed paper between the two.
        mBTService.PrintCharacters("--------------------------------" + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("商户联" + "\n");
        mBTService.PrintCharacters("MERCHANTS COPY" + "\n");
        mBTService.PrintCharacters("" + "\n");
        // The merchant copy repeats the cardholder block field for field with the same checks and
        // padding, so a change to one block has to be made to both.
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("终端编号： " + characterModify(waybillInfo.getPsamNo()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getOrderId())) {
            mBTService.PrintCharacters("订单编号： " + characterModify(waybillInfo.getOrderId()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getMerchantCode())) {
            mBTService.PrintCharacters("商户编号： " + characterModify(waybillInfo.getMerchantCode()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getMerchantName())) {
            mBTService.PrintCharacters("商户名称： " + characterModify(waybillInfo.getMerchantName()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getAcountName())) {
            mBTService.PrintCharacters("操作员：   " + characterModify(waybillInfo.getAcountName()) + "\n");
        }
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("卡 号：     " + AppUtils.getBankNoWithStar(waybillInfo.getMainCardAcount()) + "\n");
        } else if (QR_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("付款手机号：        " + waybillInfo.getMobile() + "\n");
        }
        mBTService.PrintCharacters("交 易：                    消费" + "\n");
        mBTService.PrintCharacters("凭证号：                 " + waybillInfo.getRecordId() + "\n");
        mBTService.PrintCharacters("日期：               " + waybillInfo.getTransDate() + "\n");
        mBTService.PrintCharacters("时间：                 " + waybillInfo.getTransTime() + "" + "\n");
        mBTService.PrintCharacters("        " + "\n");
        if (waybillInfo.getAmount().length() == 4) {
            mBTService.PrintCharacters("消费金额：             " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 5) {
            mBTService.PrintCharacters("消费金额：            " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 6) {
            mBTService.PrintCharacters("消费金额：           " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 7) {
            mBTService.PrintCharacters("消费金额：          " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 8) {
            mBTService.PrintCharacters("消费金额：         " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 9) {
            mBTService.PrintCharacters("消费金额：        " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 10) {
            mBTService.PrintCharacters("消费金额：       " + "RMB " + waybillInfo.getAmount() + "\n");
        }
        mBTService.PrintCharacters("        " + "\n");
        // Signature label appears only on the merchant copy; the trailing blank lines feed paper
        // past it.
        mBTService.PrintCharacters("持卡人签名： " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
    }

    /**
     * Prints a single copy with no copy heading over the same Bluetooth service; label-to-value
     * gaps are wider than in the thermal layout, but values are chosen and checked the same way,
     * and the copy ends with the signature label and blank lines.
     */
    public static void printPaperStylus(Context mContext, WayBillInfo waybillInfo, BlueToothService mBTService) {
        if(waybillInfo.isMerId){
            waybillInfo.setMerchantCode(waybillInfo.getMerchantId());
        }
        if(!TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
            waybillInfo.setMerchantName(waybillInfo.getMerchantShortName());
        }
        // Same leading byte sequence as the thermal layout except for its last byte, 0x00.
        byte[] bt = new byte[]{27, 56, 0x00};
        mBTService.write(bt);
        mBTService.PrintCharacters("" + "\n");
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("终端编号： " + characterModify(waybillInfo.getPsamNo()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getOrderId())) {
            mBTService.PrintCharacters("订单编号： " + characterModify(waybillInfo.getOrderId()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getMerchantCode())) {
            mBTService.PrintCharacters("商户编号： " + characterModify(waybillInfo.getMerchantCode()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getMerchantName())) {
            mBTService.PrintCharacters("商户名称： " + characterModify(waybillInfo.getMerchantName()) + "\n");
        }
        if (!TextUtils.isEmpty(waybillInfo.getAcountName())) {
            mBTService.PrintCharacters("操作员：   " + characterModify(waybillInfo.getAcountName()) + "\n");
        }
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("卡 号：              " + AppUtils.getBankNoWithStar(waybillInfo.getMainCardAcount()) + "\n");
        } else if (QR_PAY.equals(waybillInfo.getModeType())) {
            mBTService.PrintCharacters("付款手机号：                 " + waybillInfo.getMobile() + "\n");
        }
        mBTService.PrintCharacters("交 易：                             消费" + "\n");
        mBTService.PrintCharacters("凭证号：                          " + waybillInfo.getRecordId() + "\n");
        mBTService.PrintCharacters("日期：                        " + waybillInfo.getTransDate() + "\n");
        mBTService.PrintCharacters("时间：                          " + waybillInfo.getTransTime() + "" + "\n");
        mBTService.PrintCharacters("        " + "\n");
        // Same length-based padding as the thermal amount line, shifted right by the wider
        // spacing; lengths outside 4 to 10 again print nothing.
        if (waybillInfo.getAmount().length() == 4) {
            mBTService.PrintCharacters("消费金额：                      " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 5) {
            mBTService.PrintCharacters("消费金额：                     " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 6) {
            mBTService.PrintCharacters("消费金额：                    " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 7) {
            mBTService.PrintCharacters("消费金额：                   " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 8) {
            mBTService.PrintCharacters("消费金额：                  " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 9) {
            mBTService.PrintCharacters("消费金额：                 " + "RMB " + waybillInfo.getAmount() + "\n");
        } else if (waybillInfo.getAmount().length() == 10) {
            mBTService.PrintCharacters("消费金额：                " + "RMB " + waybillInfo.getAmount() + "\n");
        }
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("持卡人签名： " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
        mBTService.PrintCharacters("        " + "\n");
    }

    /**
     * Builds receipt text without printing: returns a fixed array of 15 strings in print order,
     * each normally starting with a two-digit code such as 00, 11, 12, 21 or 22 for the caller to
     * read; optional entries become empty strings instead of being dropped, so every index keeps
     * its meaning.
     */
    public static String[] getPrintData(Context mContext, WayBillInfo waybillInfo) {
        if(waybillInfo.isMerId){
            waybillInfo.setMerchantCode(waybillInfo.getMerchantId());
        }
        if(!TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
            waybillInfo.setMerchantName(waybillInfo.getMerchantShortName());
        }
        // Left empty when there is no merchant code, so that array slot holds "" with no code
        // prefix.
        String merchantCode = "";
        if (!TextUtils.isEmpty(waybillInfo.getMerchantCode())) {
            merchantCode = "00商户编号： " + characterModify(waybillInfo.getMerchantCode());
        }
        // The order id is concatenated raw rather than padded by characterModify like most other
        // values, and a null id gives "00订单编号： null". The last two entries carry the dashed rule
        // and the signature label with extra newlines.
        String[] str = new String[]{
                "11客户联 "
                        + "         CARDHOLDER COPY\n",
                "12商户联  "
                        + "         MERCHANTS COPY\n",
                getPsamNo(waybillInfo.getModeType(), waybillInfo.getPsamNo()),
                "00订单编号： " + waybillInfo.getOrderId(),
                merchantCode,
                getMerchantName(waybillInfo.getMerchantName()),
                getOperaterName(waybillInfo.getAcountName()),
                getMainAcount(waybillInfo.getModeType(), waybillInfo),
                "00交 易：                    消费",
                "00凭证号：                 " + waybillInfo.getRecordId(),
                "00日期：               " + waybillInfo.getTransDate(),
                "00时间：                 " + waybillInfo.getTransTime() + "\n",
                getAmount(waybillInfo.getAmount()) + "\n",
                "21" + "\n" + "\n--------------------------------",
                "22持卡人签名 : " + "\n" + "\n" + "\n"};
        return str;
    }

    /**
     * Returns the terminal number line for mode "0" and "" for any other mode, including null.
     */
    private static String getPsamNo(String modeType, String pasmNStr) {
        String psamNo = "";
        if (SWEEP_PAY.equals(modeType)) {
            psamNo = "00终端编号： " + characterModify(pasmNStr);
        }
        return psamNo;
    }

    /**
     * Returns the card line for mode "0", the phone line for mode "1", and "" otherwise.
     */
    private static String getMainAcount(String modeType, WayBillInfo waybillInfo) {
        String mainAcount = "";
        if (SWEEP_PAY.equals(modeType)) {
            mainAcount = "00卡 号：     " + AppUtils.getBankNoWithStar(waybillInfo.getMainCardAcount());
        } else if (QR_PAY.equals(modeType)) {
            mainAcount = "00付款手机号：                 " + waybillInfo.getMobile();
        }
        return mainAcount;
    }

    /**
     * Unlike the merchant code entry, this is built even when the name is empty; characterModify
     * then yields "" and the entry is just the label.
     */
    private static String getMerchantName(String merchantName) {
        return "00商户名称： " + characterModify(merchantName);
    }

    /**
     * Built even for an empty operator name, giving the bare label, as with the merchant name.
     */
    private static String getOperaterName(String acountName) {
        return "00操作员：   " + characterModify(acountName);
    }

    /**
     * Same length-based padding as the printed amount lines but with no space after RMB. An amount
     * whose length is not 4 to 10 is returned unchanged with no 00 prefix, and a null amount
     * throws NullPointerException.
     */
    private static String getAmount(String amount) {
        if (amount.length() == 4) {
            amount = "00消费金额：              " + "RMB" + amount;
        } else if (amount.length() == 5) {
            amount = "00消费金额：             " + "RMB" + amount;
        } else if (amount.length() == 6) {
            amount = "00消费金额：            " + "RMB" + amount;
        } else if (amount.length() == 7) {
            amount = "00消费金额：           " + "RMB" + amount;
        } else if (amount.length() == 8) {
            amount = "00消费金额：          " + "RMB" + amount;
        } else if (amount.length() == 9) {
            amount = "00消费金额：         " + "RMB" + amount;
        } else if (amount.length() == 10) {
            amount = "00消费金额：        " + "RMB" + amount;
        }
        return amount;
    }

    /**
     * The timeout applies to every print call and is in seconds. Any exception, including one
     * partway through, is logged and handed on to the caller, which reports the print as failed.
     */
    public static void printNewland(Printer printer, WayBillInfo waybillInfo, long timeOut) {
        // Done before the try, so an exception here bypasses the logging in the catch.
        if(waybillInfo.isMerId){
            waybillInfo.setMerchantCode(waybillInfo.getMerchantId());
        }
        if(!TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
            waybillInfo.setMerchantName(waybillInfo.getMerchantShortName());
        }
        try {
            // init runs first so the line spacing and double-height Chinese font set next apply to
            // both copies; nothing resets them afterwards.
            printer.init();
            printer.setLineSpace(1);
            printer.setFontType(LiteralType.CHINESE, FontSettingScope.HEIGHT, FontType.DOUBLE);
            printer.paperThrow(ThrowType.BY_LINE, 1);
            // Cardholder copy (type 0), dashed rule, then merchant copy (type 1), which alone ends
            // with the signature label.
            newlandContent(waybillInfo, printer,timeOut, 0);
            printer.paperThrow(ThrowType.BY_LINE, 1);
            printer.print("------------------------", timeOut, TimeUnit.SECONDS);
            printer.paperThrow(ThrowType.BY_LINE, 1);
            newlandContent(waybillInfo, printer, timeOut, 1);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is rolled back on failure; lines already sent to the printer stay on paper.
            throw e;
        }
    }

    /**
     * Prints one copy through the Newland printer; type 0 selects the cardholder heading and any
     * other value the merchant heading, while only type 1 adds the signature block.
     */
    private static void newlandContent(WayBillInfo waybillInfo, Printer printer, long timeOut, int type) {
        if (type == 0) {
            printer.print("客户联   CARDHOLDER COPY", timeOut, TimeUnit.SECONDS);
        } else {
            printer.print("商户联    MERCHANTS COPY", timeOut, TimeUnit.SECONDS);
        }
        printer.paperThrow(ThrowType.BY_LINE, 1);
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            // Here label and value go in separate print calls, each on its own line, and the value
            // is printed raw without characterModify padding.
            printer.print("终端编号:", timeOut, TimeUnit.SECONDS);
            printer.print(waybillInfo.getPsamNo(), timeOut, TimeUnit.SECONDS);
        }
        // Order id, merchant code and merchant name are printed without an emptiness check, unlike
        // the Bluetooth layouts, so an empty field still prints its label.
        printer.print("订单编号:", timeOut, TimeUnit.SECONDS);
        printer.print(waybillInfo.getOrderId(), timeOut, TimeUnit.SECONDS);
        printer.print("商户编号：", timeOut, TimeUnit.SECONDS);
        printer.print(waybillInfo.getMerchantCode(), timeOut, TimeUnit.SECONDS);
        printer.print("商户名称:", timeOut, TimeUnit.SECONDS);
        printer.print(waybillInfo.getMerchantName(), timeOut, TimeUnit.SECONDS);
        if (SWEEP_PAY.equals(waybillInfo.getModeType())) {
            printer.print("卡 号:      " + AppUtils.getBankNoWithStar(waybillInfo.getMainCardAcount()), timeOut, TimeUnit.SECONDS);
        } else if (QR_PAY.equals(waybillInfo.getModeType())) {
            printer.print("付款手机号：        " + waybillInfo.getMobile(), timeOut, TimeUnit.SECONDS);
        }
        // The operator is the only field here passed through characterModify and the only one
        // skipped when empty.
        if (!TextUtils.isEmpty(waybillInfo.getAcountName())) {
            printer.print("操作员：   " + characterModify(waybillInfo.getAcountName()), timeOut, TimeUnit.SECONDS);
        }
        printer.print("交 易：                    消费", timeOut, TimeUnit.SECONDS);
        printer.print("凭证号：                 " + waybillInfo.getRecordId(), timeOut, TimeUnit.SECONDS);
        printer.print("日期：               " + waybillInfo.getTransDate(), timeOut, TimeUnit.SECONDS);
        printer.print("时间：                 " + waybillInfo.getTransTime(), timeOut, TimeUnit.SECONDS);
        printer.paperThrow(ThrowType.BY_LINE, 1);
        // Amount padding matches the thermal Bluetooth layout; lengths outside 4 to 10 print no
        // amount line.
        if (waybillInfo.getAmount().length() == 4) {
            printer.print("消费金额：             " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        } else if (waybillInfo.getAmount().length() == 5) {
            printer.print("消费金额：            " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        } else if (waybillInfo.getAmount().length() == 6) {
            printer.print("消费金额：           " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        } else if (waybillInfo.getAmount().length() == 7) {
            printer.print("消费金额：          " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        } else if (waybillInfo.getAmount().length() == 8) {
            printer.print("消费金额：         " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        } else if (waybillInfo.getAmount().length() == 9) {
            printer.print("消费金额：        " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        } else if (waybillInfo.getAmount().length() == 10) {
            printer.print("消费金额：       " + "RMB " + waybillInfo.getAmount(), timeOut, TimeUnit.SECONDS);
        }
        if (type == 1) {
            printer.paperThrow(ThrowType.BY_LINE, 1);
            printer.print("持卡人签名 :", timeOut, TimeUnit.SECONDS);
            // Feeds two lines after the signature label, leaving space below it.
            printer.paperThrow(ThrowType.BY_LINE, 2);
        }
    }

    /**
     * 格式化字段：GBK 字节数不足 20 时左侧补空格；否则含多字节字符时前补 20 个空格，纯单字节字符串截取前 20 个字符
     */
    public static String characterModify(String originStr) {
        // Starts empty, so null or empty input returns "".
        StringBuffer sb = new StringBuffer("");
        if (!TextUtils.isEmpty(originStr)) {
            try {
                // Length is counted in GBK bytes, where a Chinese character takes 2 and an ASCII
                // character 1, so a Chinese character uses two of the 20 positions.
                int len = originStr.getBytes("GBK").length;
                // E.g. "ABC" is 3 bytes and gets 17 spaces, giving 20 characters; a 4-character
                // Chinese name is 8 bytes and gets 12 spaces.
                if (len < 20) {
                    for (int i = 0; i < 20 - len; i++) {
                        sb.append(" ");
                    }
                    sb.append(originStr);
                } else {
                    int lenStr = originStr.length();
                    // More bytes than characters means at least one multi-byte character; e.g. 10
                    // Chinese characters are 20 bytes, so the string is kept whole behind 20
                    // spaces instead of being cut.
                    if (len > lenStr) {
                        for (int i = 0; i < 20; i++) {
                            sb.append(" ");
                        }
                        sb.append(originStr);
                    } else {
                        // All single-byte: e.g. a 25-character ASCII id keeps only its first 20
                        // characters.
                        sb.append(originStr.substring(0, 20));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // The exception comes from getBytes before anything is appended, so an unsupported
                // GBK charset yields "".
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
