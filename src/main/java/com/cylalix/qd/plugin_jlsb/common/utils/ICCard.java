/*
 * Drives a chip-card transaction through CardUtils.sendAPDU and turns the card's replies into a
 * tag-length-value hex string. get55DataTLV runs the steps in order. First, getCardHolderInfo
 * selects the application, builds the GPO from the 9F38 list and reads every record named in the
 * returned AFL. The tag values found are then copied into the Tag_ fields. Next, execGAC sends a
 * GAC built from those fields and overwrites the cryptogram fields from its reply, and buildA
 * joins the non-empty fields. The steps share state only through the public fields, so one
 * instance holds one transaction and the order of calls matters. Static helpers convert between
 * ints, hex strings and byte arrays.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import com.cylalix.qd.plugin_jlsb.common.Log;

import java.security.SecureRandom;

public class ICCard {

    /**
     * Tags that get55DataTLV copies from the read records; a tag's position here is the case
     * number fillData switches on, so reordering this array or that switch changes which field
     * receives which value.
     */
    public static final String[] TAGS = { "9F26", "9F27", "9F10", "9F36", "9F34", "9F35" };

    public String Tag_9F7A = "00";

    /**
     * Default amount; execGPO resets it when 9F38 lists 9F02, and get55DataTLV then replaces it
     * with the caller's amount before the GAC.
     */
    public String Tag_9F02 = "000000000100";

    public String Tag_5F2A = "0156";

    /**
     * Set from characters 4 to 7 of the GPO reply in getCardHolderInfo.
     */
    public String Tag_82 = "";

    /**
     * 9F26, 9F27, 9F10 and 9F36 are first set from the records by fillData and then overwritten by
     * execGAC when its reply starts with 80; 9F34 and 9F35 come from the records only.
     */
    public String Tag_9F26 = "";

    public String Tag_9F27 = "80";

    public String Tag_9F10 = "";

    public String Tag_9F36 = "";

    public String Tag_9F34 = "";

    public String Tag_9F35 = "";

    /**
     * 5A, 57, 5F34 and expiredate are all set by getAccountNumber from the concatenated record
     * data.
     */
    public String Tag_5A = "";

    public String Tag_57 = "";

    public String Tag_5F34 = "";

    public String Tag_9F33 = "A04000";

    public String Tag_9F03 = "000000000000";

    public String Tag_9F1A = "0156";

    public String Tag_95 = "0000000800";

    /**
     * 9A and 9F21 receive the first and second six characters of the time string given to
     * get55DataTLV.
     */
    public String Tag_9A = "";

    /**
     * Replaced by the saleType argument; execGAC sends it as one byte, so it must be two hex
     * characters.
     */
    public String Tag_9C = "31";

    /**
     * Replaced with eight random hex characters on every get55DataTLV call.
     */
    public String Tag_9F37 = "00000000";

    public String Tag_9F21 = "";

    public String Tag_9F4E = "0000000000000000000000000000000000000000";

    public String Tag_9F1E = "3030303030303030";

    public String Tag_84 = "A000000333010106";

    public String Tag_9F09 = "0001";

    public String Tag_9F41 = "00000001";

    /**
     * The four characters after the D separator in tag 57; left unchanged when 57 has no D.
     */
    public String expiredate = "";

    /**
     * Returns null when the card data cannot be read, otherwise the buildA string. NowTime needs
     * at least 12 characters and account should be 12 hex characters, because execGAC sends a
     * fixed Lc that counts on these lengths.
     */
    public String get55DataTLV(String NowTime, String account, String saleType) {
        this.Tag_9C = saleType;
        // 选择应用、发GPO、读记录，获得卡片的TLV数据
        String CardHolderInfo = getCardHolderInfo();
        if (CardHolderInfo == null) {
            return null;
        }
        // 交易日期 / 交易时间
        this.Tag_9A = NowTime.substring(0, 6);
        this.Tag_9F21 = NowTime.substring(6, 12);
        this.Tag_9F02 = account;// 交易总金额
        // Passed uppercased because getAccountNumber searches for an uppercase D and 5F34.
        getAccountNumber(CardHolderInfo.toUpperCase());
        // CardHolderInfo设置到Tag里面
        for (int i = 0; i < ICCard.TAGS.length; i++) {
            // Only the first occurrence of each tag is used. Example: for ...9F3602001A..., the
            // byte after the tag gives length 2, so the next four characters, 001A, go to
            // Tag_9F36.
            int index = CardHolderInfo.indexOf(ICCard.TAGS[i]);
            if (index != -1) {
                int len = Integer.parseInt(CardHolderInfo.substring(index + ICCard.TAGS[i].length(),
                    index + ICCard.TAGS[i].length() + 2), 16);
                String temp = CardHolderInfo.substring(index + ICCard.TAGS[i].length() + 2, index
                    + ICCard.TAGS[i].length() + 2 + len * 2);
                fillData(i, temp);
            }
        }
        // 第5条指令 GAC 获取55域所需数据
        this.Tag_9F37 = Int2HexStr(new SecureRandom().nextInt(), 8);
        // Must follow the assignments above, since the GAC command is built from 9F02, 9A, 9C,
        // 9F37 and 9F21.
        execGAC();
        // 组 55 域
        return buildA();
    }

    /**
     * PBOC 选择指定应用
     * 
     */
    public synchronized String selectPBOC() {
        // Sends a fixed select command and returns the raw reply in both branches; callers judge
        // success from its last four characters, the status word, as getCardHolderInfo does.
        Log.d("ICCard", "选择PBOC指令..");
        String Result = CardUtils.sendAPDU("00A4040008A000000333010101");
        if (Result.substring(Result.length() - 4).contentEquals("9000")) {
            Log.e("IC卡选择应用成功，", "selectPBOC：" + Result);
            return Result;
        } else {
            Log.e("IC卡选择应用失败，", "selectPBOC：" + Result);
            return Result;
        }
    }

    /**
     * 选择PBOC 之后 获得DDF的TLV 指令
     * 
     */
    public String getCardHolderInfo() {
        Log.d("ICCard", "第2条指令..");
        String Result = selectPBOC();
        if (!Result.substring(Result.length() - 4).contentEquals("9000")) {
            Log.e("IC卡选择应用失败，", "selectPBOC：" + Result);
            return null;
        }
        // 查找9F38
        int len = Result.indexOf("9F38");
        // Null when 9F38 is absent or nothing follows its tag and length byte.
        if ((len == -1) || (len + 6 >= Result.length())) {
            return null;
        }
        int sublen = Integer.parseInt(Result.substring(len + 4, len + 4 + 2), 16);
        Result = Result.substring(len + 4 + 2, len + 4 + 2 + sublen * 2);
        // 执行GPO 80A8
        String gpoCmd = execGPO(Result);
        Log.d("ICCard", "第3条指令..");
        Result = CardUtils.sendAPDU(gpoCmd);

        // 如果Result是80开头
        if ((Result == null) || (!Result.startsWith("80"))) {
            return null;
        }
        // 获得82
        Tag_82 = Result.substring(4, 8);
        // 剩余部分为AFL, 每4字节一项
        Result = Result.substring(8);
        StringBuffer allTLV = new StringBuffer(64);
        // Each AFL entry is 8 characters. Integer division drops any shorter tail, such as the
        // 4-character status word: two entries plus the status word are 20 characters, giving
        // partcount 2.
        int partcount = Result.length() / 8;
        String[] part = new String[partcount];
        for (int i = 0; i < partcount; i++) {
            part[i] = Result.substring(i * 8, (i + 1) * 8);
            // 组成1个完整的TLV
            allTLV.append(readRecoder(part[i]));
        }
        return allTLV.toString();
    }

    /**
     * 从卡片数据中解析57、5F34、5A和有效期
     */
    public void getAccountNumber(String CardHolderInfo) {
        // AppUtils.getTLV walks the TLVs, so "57" inside other data is not taken for tag 57.
        Tag_57 = AppUtils.getTLV(CardHolderInfo, "57");
        Log.e("Tag_57", "57域的数据：" + Tag_57);

        // Assumes 5F34 is present; its length byte follows the tag, so 5F340101 gives length 1 and
        // value 01.
        int tag_position = CardHolderInfo.indexOf("5F34");
        int length_Int =
            Integer.parseInt(CardHolderInfo.substring(tag_position + 4, tag_position + 4 + 2), 16);
        Tag_5F34 =
            CardHolderInfo.substring(tag_position + 4 + 2, tag_position + 4 + 2 + length_Int * 2);
        Log.e("Tag_5F34", "Tag_5F34域的数据：" + Tag_5F34);

        // Tag 57 holds the account number, a D separator and then the expiry. Example:
        // 1111D2222333 gives Tag_5A 1111 and expiredate 2222.
        if (Tag_57.indexOf("D") != -1) {
            Tag_5A = Tag_57.substring(0, Tag_57.indexOf("D"));
            Log.e("Tag_5A", "Tag_5A的数据：" + Tag_5A);

            expiredate = Tag_57.substring(Tag_57.indexOf("D") + 1, Tag_57.indexOf("D") + 5);
            Log.e("expiredate", "expiredate的数据：" + expiredate);

        }
        else {
            // Without a D, the first 16 characters are taken as the account number.
            Tag_5A = Tag_57.substring(0, 16);
        }
    }

    /**
     * 组55 域
     * 
     */
    private String buildA() {
        // Appends each non-empty field as tag, one length byte and value, in the fixed order
        // below. The length is value length / 2 through Int2HexStr, so a value over 255 bytes
        // keeps only the low two hex digits of its length.
        StringBuffer data = new StringBuffer(64);
        if ((this.Tag_5A != null) && (this.Tag_5A.length() > 0)) {
            data.append("5A");
            // An odd-length account number is padded with F and the padding is written back to
            // Tag_5A. Example: 19 digits become 20 characters with length 0A.
            if ((this.Tag_5A.length() % 2) != 0) {
                this.Tag_5A += "F";
            }
            data.append(Int2HexStr(this.Tag_5A.length() / 2, 2));
            data.append(this.Tag_5A);
        }
        if ((this.Tag_9F26 != null) && (this.Tag_9F26.length() > 0)) {
            data.append("9F26");
            data.append(Int2HexStr(this.Tag_9F26.length() / 2, 2));
            data.append(this.Tag_9F26);
        }
        if ((this.Tag_9F37 != null) && (this.Tag_9F37.length() > 0)) {
            data.append("9F37");
            data.append(Int2HexStr(this.Tag_9F37.length() / 2, 2));
            data.append(this.Tag_9F37);
        }
        if ((this.Tag_9F36 != null) && (this.Tag_9F36.length() > 0)) {
            data.append("9F36");
            data.append(Int2HexStr(this.Tag_9F36.length() / 2, 2));
            data.append(this.Tag_9F36);
        }
        if ((this.Tag_82 != null) && (this.Tag_82.length() > 0)) {
            data.append("82");
            data.append(Int2HexStr(this.Tag_82.length() / 2, 2));
            data.append(this.Tag_82);
        }
        if ((this.Tag_95 != null) && (this.Tag_95.length() > 0)) {
            data.append("95");
            data.append(Int2HexStr(this.Tag_95.length() / 2, 2));
            data.append(this.Tag_95);
        }
        if ((this.Tag_9F33 != null) && (this.Tag_9F33.length() > 0)) {
            data.append("9F33");
            data.append(Int2HexStr(this.Tag_9F33.length() / 2, 2));
            data.append(this.Tag_9F33);
        }
        if ((this.Tag_57 != null) && (this.Tag_57.length() > 0)) {
            data.append("57");
            data.append(Int2HexStr(this.Tag_57.length() / 2, 2));
            data.append(this.Tag_57);
        }
        if ((this.Tag_5F34 != null) && (this.Tag_5F34.length() > 0)) {
            data.append("5F34");
            data.append(Int2HexStr(this.Tag_5F34.length() / 2, 2));
            data.append(this.Tag_5F34);
        }
        if ((this.Tag_9F10 != null) && (this.Tag_9F10.length() > 0)) {
            data.append("9F10");
            data.append(Int2HexStr(this.Tag_9F10.length() / 2, 2));
            data.append(this.Tag_9F10);
        }
        return data.toString();
    }

    /**
     * Builds the same tag-length-value form as buildA over a larger field set, adding 9F27, 9A,
     * 9C, 9F02, 5F2A, 9F1A, 9F03, 9F34, 9F1E, 84, 9F09, 9F41 and 9F35 in the order below.
     */
    private String buildB() {
        StringBuffer data = new StringBuffer(64);
        if ((this.Tag_9F26 != null) && (this.Tag_9F26.length() > 0)) {
            data.append("9F26");
            data.append(Int2HexStr(this.Tag_9F26.length() / 2, 2));
            data.append(this.Tag_9F26);
        }
        if ((this.Tag_9F27 != null) && (this.Tag_9F27.length() > 0)) {
            data.append("9F27");
            data.append(Int2HexStr(this.Tag_9F27.length() / 2, 2));
            data.append(this.Tag_9F27);
        }
        if ((this.Tag_9F10 != null) && (this.Tag_9F10.length() > 0)) {
            data.append("9F10");
            data.append(Int2HexStr(this.Tag_9F10.length() / 2, 2));
            data.append(this.Tag_9F10);
        }
        if ((this.Tag_9F36 != null) && (this.Tag_9F36.length() > 0)) {
            data.append("9F36");
            data.append(Int2HexStr(this.Tag_9F36.length() / 2, 2));
            data.append(this.Tag_9F36);
        }
        if ((this.Tag_9F37 != null) && (this.Tag_9F37.length() > 0)) {
            data.append("9F37");
            data.append(Int2HexStr(this.Tag_9F37.length() / 2, 2));
            data.append(this.Tag_9F37);
        }
        if ((this.Tag_95 != null) && (this.Tag_95.length() > 0)) {
            data.append("95");
            data.append(Int2HexStr(this.Tag_95.length() / 2, 2));
            data.append(this.Tag_95);
        }
        if ((this.Tag_9A != null) && (this.Tag_9A.length() > 0)) {
            data.append("9A");
            data.append(Int2HexStr(this.Tag_9A.length() / 2, 2));
            data.append(this.Tag_9A);
        }
        if ((this.Tag_9C != null) && (this.Tag_9C.length() > 0)) {
            data.append("9C");
            data.append(Int2HexStr(this.Tag_9C.length() / 2, 2));
            data.append(this.Tag_9C);
        }
        if ((this.Tag_9F02 != null) && (this.Tag_9F02.length() > 0)) {
            data.append("9F02");
            data.append(Int2HexStr(this.Tag_9F02.length() / 2, 2));
            data.append(this.Tag_9F02);
        }
        if ((this.Tag_5F2A != null) && (this.Tag_5F2A.length() > 0)) {
            data.append("5F2A");
            data.append(Int2HexStr(this.Tag_5F2A.length() / 2, 2));
            data.append(this.Tag_5F2A);
        }
        if ((this.Tag_9F1A != null) && (this.Tag_9F1A.length() > 0)) {
            data.append("9F1A");
            data.append(Int2HexStr(this.Tag_9F1A.length() / 2, 2));
            data.append(this.Tag_9F1A);
        }
        if ((this.Tag_9F03 != null) && (this.Tag_9F03.length() > 0)) {
            data.append("9F03");
            data.append(Int2HexStr(this.Tag_9F03.length() / 2, 2));
            data.append(this.Tag_9F03);
        }
        if ((this.Tag_82 != null) && (this.Tag_82.length() > 0)) {
            data.append("82");
            data.append(Int2HexStr(this.Tag_82.length() / 2, 2));
            data.append(this.Tag_82);
        }
        if ((this.Tag_9F33 != null) && (this.Tag_9F33.length() > 0)) {
            data.append("9F33");
            data.append(Int2HexStr(this.Tag_9F33.length() / 2, 2));
            data.append(this.Tag_9F33);
        }
        if ((this.Tag_9F34 != null) && (this.Tag_9F34.length() > 0)) {
            data.append("9F34");
            data.append(Int2HexStr(this.Tag_9F34.length() / 2, 2));
            data.append(this.Tag_9F34);
        }
        if ((this.Tag_9F1E != null) && (this.Tag_9F1E.length() > 0)) {
            data.append("9F1E");
            data.append(Int2HexStr(this.Tag_9F1E.length() / 2, 2));
            data.append(this.Tag_9F1E);
        }
        if ((this.Tag_84 != null) && (this.Tag_84.length() > 0)) {
            data.append("84");
            data.append(Int2HexStr(this.Tag_84.length() / 2, 2));
            data.append(this.Tag_84);
        }
        if ((this.Tag_9F09 != null) && (this.Tag_9F09.length() > 0)) {
            data.append("9F09");
            data.append(Int2HexStr(this.Tag_9F09.length() / 2, 2));
            data.append(this.Tag_9F09);
        }
        if ((this.Tag_9F41 != null) && (this.Tag_9F41.length() > 0)) {
            data.append("9F41");
            data.append(Int2HexStr(this.Tag_9F41.length() / 2, 2));
            data.append(this.Tag_9F41);
        }
        if ((this.Tag_9F35 != null) && (this.Tag_9F35.length() > 0)) {
            data.append("9F35");
            data.append(Int2HexStr(this.Tag_9F35.length() / 2, 2));
            data.append(this.Tag_9F35);
        }
        return data.toString();
    }

    /**
     * Stores a value in the field at the given TAGS position; an index outside 0 to 5 changes
     * nothing.
     */
    private void fillData(int index, String data) {
        switch (index) {
            case 0:
                this.Tag_9F26 = data;
                break;
            case 1:
                this.Tag_9F27 = data;
                break;
            case 2:
                this.Tag_9F10 = data;
                break;
            case 3:
                this.Tag_9F36 = data;
                break;
            case 4:
                this.Tag_9F34 = data;
                break;
            case 5:
                this.Tag_9F35 = data;
                break;
        }
    }

    /***
     * 下发GAC 获取返回TLV
     */
    private void execGAC() {
        // Lc 34 in the header is 52 bytes, the sum of the default lengths of the appended fields:
        // 6+6+2+5+2+3+1+4+3+20. Every field appended below must therefore keep its length.
        StringBuffer cmd = new StringBuffer(48);
        cmd.append("80AE400034");
        cmd.append(this.Tag_9F02);
        cmd.append(this.Tag_9F03);
        cmd.append(this.Tag_9F1A);
        cmd.append(this.Tag_95);
        cmd.append(this.Tag_5F2A);
        cmd.append(this.Tag_9A);
        cmd.append(this.Tag_9C);
        cmd.append(this.Tag_9F37);
        cmd.append(this.Tag_9F21);
        cmd.append(this.Tag_9F4E);
        // 第5条指令
        Log.d("ICCard", "第5条指令..");
        String result = CardUtils.sendAPDU(cmd.toString());

        // Reply fields sit at fixed offsets after 80 and its length byte: 9F27 is one byte, 9F36
        // two, 9F26 eight, and 9F10 the rest up to character 64. A shorter reply throws, and any
        // other reply leaves the record values in place.
        if (result.startsWith("80")) {
            this.Tag_9F27 = result.substring(4, 6);
            this.Tag_9F36 = result.substring(6, 10);
            this.Tag_9F26 = result.substring(10, 26);
            this.Tag_9F10 = result.substring(26, 64);
        }
        Log.e("gac", result);
    }

    /**
     * Appends 9F7A, 9F02 and 5F2A in that fixed order when their tags appear in hex, also
     * resetting those fields. The data is wrapped as 83 and a length, then the header and Lc go in
     * front. Example: all three give 9 bytes, so the command starts 80a800000B8309; none gives
     * 80a80000028300.
     */
    private String execGPO(String hex) {
        hex = hex.toUpperCase();
        StringBuffer data = new StringBuffer();
        if (hex.indexOf("9F7A") != -1) {
            this.Tag_9F7A = "00";
            data.append(this.Tag_9F7A);
        }
        if (hex.indexOf("9F02") != -1) {
            this.Tag_9F02 = "000000000001";
            data.append(this.Tag_9F02);
        }
        if (hex.indexOf("5F2A") != -1) {
            this.Tag_5F2A = "0156";
            data.append(this.Tag_5F2A);
        }

        int len = data.length() / 2;
        data.insert(0, Int2HexStr(len, 2));
        data.insert(0, "83");
        data.insert(0, Int2HexStr(data.length() / 2, 2));
        data.insert(0, "80a80000");
        return data.toString();
    }

    /**
     * 读DDF TLV指令
     * 
     */
    private String readRecoder(String part) {
        // An AFL entry is four bytes: the first holds the file reference, and the second and third
        // the first and last record numbers, read inclusively.
        String recoderIndex = part.substring(0, 2);
        int start = Integer.parseInt(part.substring(2, 4), 16);
        int end = Integer.parseInt(part.substring(4, 6), 16);

        // ORing in 4 forms the READ RECORD P2; the decimal-string round trip keeps the value.
        // Example: first byte 08 gives 8 | 4 = 12, sent as 0C.
        recoderIndex = (Integer.parseInt(recoderIndex, 16) | 4) + "";
        recoderIndex = Int2HexStr(Integer.parseInt(recoderIndex), 2);
        StringBuffer tlv = new StringBuffer(16);
        for (int index = start; index <= end; index++) {
            // Example: record 1 of that entry sends 00B2010C00.
            String cmd = "00B2" + Int2HexStr(index, 2) + recoderIndex;
            Log.d("ICCard", "第4条指令..");
            String result = CardUtils.sendAPDU(cmd + "00");
            // "70" with its length (one byte, or "81 xx" for 128 bytes or more) and the final
            // 4-character status word are removed, so only the record content is kept and appended.
            result = result.substring(result.startsWith("81", 2) ? 6 : 4, result.length() - 4).toUpperCase();
            tlv.append(result);
        }
        return tlv.toString();
    }

    /**
     * @return TAG_5F34
     */
    public String getTag_5F34() {
        return this.Tag_5F34;
    }

    /**
     * @return Tag_57
     */
    public String getTag_57() {
        return this.Tag_57;
    }

    /**
     * @return Tag_5A
     */
    public String getTag_5A() {
        // Includes any F padding buildA has added.
        return this.Tag_5A;
    }

    /**
     * @return 卡片有效期
     */
    public String getExpiredate() {
        return this.expiredate;
    }

    /**
     * Returns exactly len uppercase hex digits, padding with leading zeros or keeping only the
     * rightmost digits. Example: (10, 2) gives 0A and (0x1FF, 2) gives FF.
     */
    public static String Int2HexStr(int val, int len) {
        String result = Integer.toHexString(val).toUpperCase();
        int r_len = result.length();
        if (r_len > len) {
            result = result.substring(r_len - len, r_len);
        }
        else if (r_len != len) {
            StringBuffer strBuff = new StringBuffer(result);
            for (int i = 0; i < len - r_len; i++) {
                strBuff.insert(0, '0');
            }
            result = strBuff.toString();
        }

        return result;
    }

    /**
     * Returns null for null, empty or odd-length input; otherwise each pair of hex characters
     * becomes one byte, so 0AFF gives 0x0A and 0xFF. A non-hex pair throws NumberFormatException.
     */
    public static byte[] str2bytes(String src) {
        byte byteArrayResult[];
        if ((src == null) || (src.length() == 0) || ((src.length() % 2) != 0)) {
            byteArrayResult = null;
        }
        else {
            int nSrcLen = src.length();
            byteArrayResult = new byte[nSrcLen / 2];
            StringBuffer strBufTemp = new StringBuffer(src);
            for (int i = 0; i < (strBufTemp.length() - 1); i += 2) {
                String strTemp = src.substring(i, i + 2);
                byteArrayResult[(i / 2)] = (byte) Integer.parseInt(strTemp, 16);
            }
        }
        return byteArrayResult;
    }

    /**
     * Writes two lowercase hex characters per byte, masking with 0xff so negative bytes print as
     * 80 to ff; null gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes != null) {
            StringBuffer buff = new StringBuffer();
            int len = bytes.length;
            for (int j = 0; j < len; j++) {
                if ((bytes[j] & 0xff) < 0x10) buff.append('0');
                buff.append(Integer.toHexString(bytes[j] & 0xff));
            }
            return buff.toString();
        }
        else {
            return "";
        }
    }
}
