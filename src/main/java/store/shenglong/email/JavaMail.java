/*
 * Builds HTML emails for verification codes, account notices and admin alerts by filling a
 * MimeMessage the caller supplies. Each public builder writes "subject" and "html" entries into
 * the caller's JSONObject, replacing any earlier values, and then calls buildHtmlMail.
 * buildHtmlMail reads "from", "to", "subject" and "html" from that same object. The caller's param
 * therefore keeps the added keys after the call.
 */
package store.shenglong.email;

import com.alibaba.fastjson.JSONObject;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.MimeMessageHelper;

public class JavaMail {

    /**
     * Needs "code", "from" and "to" in param. The login and change-email builders below follow the
     * same pattern and differ only in subject and prompt text.
     */
    public static MimeMessage buildEmailCode(MimeMessage javaMail, JSONObject param) {
        param.put("subject", "邮箱验证");
        param.put("html", buildCodeHtml("您的邮箱验证码为：", param.getString("code")));
        return buildHtmlMail(javaMail, param);
    }

    /**
     * The "url" value goes inside a single-quoted href. Because escapeHtml turns an apostrophe
     * into &#39;, the value cannot end the attribute early.
     */
    public static MimeMessage buildRegisterSuccess(MimeMessage javaMail, JSONObject param) {
        StringBuffer sb = new StringBuffer();
        sb.append(" <div>账号激活</div>");
        sb.append("<div>亲爱的");
        // Since escapeHtml returns null for a missing key, StringBuffer.append writes the literal
        // text "null" into the mail.
        sb.append(escapeHtml(param.getString("username")));
        sb.append(",您已成功注册【");
        sb.append(escapeHtml(param.getString("app")));
        sb.append("】，初始密码为");
        sb.append(escapeHtml(param.getString("password")));
        sb.append(",请妥善保管。</div>");
        sb.append("<div><a href='");
        sb.append(escapeHtml(param.getString("url")));
        sb.append("'>立即激活账号</a></div>");
        sb.append("<h2>友情提示：本邮件为系统发送，请勿回复。</h2>");
        param.put("subject", "账号激活");
        param.put("html", sb.toString());
        return buildHtmlMail(javaMail, param);
    }

    /**
     * Reads "username", "app" and "password" the same way as the register mail, but adds no
     * activation link.
     */
    public static MimeMessage buildResetPwdSuccess(MimeMessage javaMail, JSONObject param) {
        StringBuffer sb = new StringBuffer();
        sb.append(" <div>重置密码</div>");
        sb.append("<div>亲爱的");
        sb.append(escapeHtml(param.getString("username")));
        sb.append(",您已成功重置【");
        sb.append(escapeHtml(param.getString("app")));
        sb.append("】会员密码");
        sb.append(escapeHtml(param.getString("password")));
        sb.append(",请妥善保管。</div>");
        sb.append("<h2>友情提示：本邮件为系统发送，请勿回复。</h2>");
        param.put("subject", "密码重置");
        param.put("html", sb.toString());
        return buildHtmlMail(javaMail, param);
    }

    public static MimeMessage buildLoginCode(MimeMessage javaMail, JSONObject param) {
        param.put("subject", "登录验证");
        param.put("html", buildCodeHtml("您的邮箱登录验证码为：", param.getString("code")));
        return buildHtmlMail(javaMail, param);
    }

    public static MimeMessage buildChangeCode(MimeMessage javaMail, JSONObject param) {
        param.put("subject", "修改邮箱");
        param.put("html", buildCodeHtml("您正在修改邮箱，验证码为：", param.getString("code")));
        return buildHtmlMail(javaMail, param);
    }

    /**
     * An alert addressed to an administrator that uses only "app" and "msg". The recipient still
     * comes from param's "to".
     */
    public static MimeMessage buildExceptionMsg(MimeMessage javaMail, JSONObject param) {
        StringBuffer sb = new StringBuffer();
        sb.append(" <div>系统异常</div>");
        sb.append("<div>亲爱的管理员");
        sb.append(",检测到应用【");
        sb.append(escapeHtml(param.getString("app")));
        sb.append("】系统异常：");
        sb.append(escapeHtml(param.getString("msg")));
        sb.append(",请及时处理。</div>");
        sb.append("<h2>友情提示：本邮件为系统发送，请勿回复。</h2>");
        param.put("subject", "系统异常");
        param.put("html", sb.toString());
        return buildHtmlMail(javaMail, param);
    }

    /**
     * Subject and body come straight from the caller. "msg" is used as the HTML body without
     * escaping.
     */
    public static MimeMessage buildProfileMsg(MimeMessage javaMail, JSONObject param) {
        param.put("subject", param.getString("subject"));
        param.put("html", param.getString("msg"));
        return buildHtmlMail(javaMail, param);
    }

    /**
     * Fills the given message in place and returns that same instance. It is built as multipart
     * (the `true` flag). Any failure, such as a bad address, is thrown as a MailPreparationException,
     * so a half-built message is never returned.
     */
    public static MimeMessage buildHtmlMail(MimeMessage javaMail, JSONObject param) {
        try {
            MimeMessageHelper helper = new MimeMessageHelper(javaMail, true);
            helper.setFrom(param.getString("from"));
            helper.setTo(param.getString("to"));
            helper.setSubject(param.getString("subject"));
            helper.setText(param.getString("html"), true);
        } catch (Exception e) {
            throw new MailPreparationException(e);
        }
        return javaMail;
    }

    /**
     * The tip is spliced in unescaped, while the code is escaped. For example, code "4821" ends up
     * inside a red span, followed by the five-minute validity note.
     */
    private static String buildCodeHtml(String tip, String code) {
        StringBuffer sb = new StringBuffer();
        sb.append("<h1>");
        sb.append(tip);
        sb.append("<span style='color: red;'>");
        sb.append(escapeHtml(code));
        sb.append("</span>,");
        sb.append("5分钟内有效.若非本人操作，请忽略。");
        sb.append("</h1>");
        sb.append("<h2>友情提示：本邮件为系统发送，请勿回复。</h2>");
        return sb.toString();
    }

    /**
     * Returns null for null input instead of an empty string, so callers that append the result
     * show "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The capacity is only a starting size. Each escaped character adds up to five more, e.g.
        // "a<b" becomes "a&lt;b" (6 chars).
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Escapes only these five characters and copies every other character, including
            // non-ASCII text, unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
