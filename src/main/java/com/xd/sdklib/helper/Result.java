/*
 * Parses payment result strings of the form resultStatus=…;memo=…;result=…, after stripping every
 * brace. parseResult looks up the status code in a static table, falls back to a generic message
 * for unknown codes, and then fills memo and result. getResult returns the raw status code only.
 * string2JSON separately splits key=value pairs into a JSONObject.
 */
package com.xd.sdklib.helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Result {
    private static final Map<String, String> sResultStatus = new HashMap<>();
    private String mResult;
    public static boolean isSignOk = false;
    String resultStatus = null;
    String memo = null;
    String result = null;

    public Result(String result) {
        this.mResult = result;
    }

    /**
     * Returns the text from just after the first head up to the first tail, searching for the tail
     * from the start of the string. Example: "resultStatus=9000;memo=;result=x" with head
     * "resultStatus=" and tail ";memo" gives "9000". If substring throws, the whole input string
     * is returned.
     */
    private String getContent(String str, String head, String tail) {
        int start = str.indexOf(head);
        String content = str;
        int start2 = start + head.length();
        try {
            if (tail != null) {
                content = str.substring(start2, str.indexOf(tail));
            } else {
                content = str.substring(start2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public String getResult() {
        String tmpResult = this.mResult;
        return getContent(tmpResult.replace("{", "").replace("}", ""), "resultStatus=", ";memo");
    }

    public void parseResult() {
        try {
            String tmpResult = this.mResult.replace("{", "").replace("}", "");
            String status = getContent(tmpResult, "resultStatus=", ";memo");
            if (sResultStatus.containsKey(status)) {
                this.resultStatus = sResultStatus.get(status);
            } else {
                this.resultStatus = "其他错误";
            }
            // Example: code 9000 becomes the table message followed by "(9000)".
            this.resultStatus += "(" + status + ")";
            this.memo = getContent(tmpResult, "memo=", ";result");
            this.result = getContent(tmpResult, "result=", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        sResultStatus.put("9000", "操作成功");
        sResultStatus.put("4000", "系统异常");
        sResultStatus.put("4001", "数据格式不正确");
        sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
        sResultStatus.put("4004", "该用户已解除绑定");
        sResultStatus.put("4005", "绑定失败或没有绑定");
        sResultStatus.put("4006", "订单支付失败");
        sResultStatus.put("4010", "重新绑定账户");
        sResultStatus.put("6000", "支付服务正在进行升级操作");
        sResultStatus.put("6001", "用户中途取消支付操作");
        sResultStatus.put("7001", "网页支付失败");
    }

    public JSONObject string2JSON(String str, String split) {
        JSONObject json = new JSONObject();
        try {
            // split treats its argument as a regular expression, so separators such as "|" match
            // differently than their literal text.
            String[] arrStrs = str.split(split);
            for (int i = 0; i < arrStrs.length; i++) {
                String[] arrStrs2 = arrStrs[i].split("=");
                // The value is everything after the first '=', so "a=b=c" gives key "a" and value
                // "b=c". An item with no '=' throws here, and the object built so far is returned.
                json.put(arrStrs2[0], arrStrs[i].substring(arrStrs2[0].length() + 1));
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return json;
        }
    }
}
