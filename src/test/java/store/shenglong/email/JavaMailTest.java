/*
 * Tests the JavaMail mail builders by building each mail from a JSON parameter object, writing it
 * out as bytes and parsing those bytes back with the sender's session. Assertions therefore run on
 * the mail as it would go out, not on the in-memory message. The shared helper send supplies fixed
 * From and To addresses, checks the headers and returns the HTML body for each test to match.
 * Nothing is sent; the sender only provides the session and blank MIME messages.
 */
package store.shenglong.email;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BiFunction;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class JavaMailTest {

    /**
     * One sender serves every test; the constructor sets UTF-8 as its default encoding so the
     * Chinese subjects and bodies survive the round trip.
     */
    private final JavaMailSenderImpl sender = new JavaMailSenderImpl();

    public JavaMailTest() {
        sender.setDefaultEncoding("UTF-8");
    }

    /** Builds the mail, parses the bytes it would send, checks its header and returns its HTML body. */
    private String send(BiFunction<MimeMessage, JSONObject, MimeMessage> builder, String subject,
            String... keysAndValues) throws Exception {
        JSONObject param = new JSONObject();
        param.put("from", "noreply@example.com");
        param.put("to", "alice@example.com");
        // The varargs are read as key/value pairs, so ("code", "4821") adds one entry; an odd
        // count throws ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            param.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.apply(sender.createMimeMessage(), param).writeTo(out);
        // Parsing the written bytes makes headers and body decode exactly as a receiver would see
        // them.
        MimeMessage sent = new MimeMessage(sender.getSession(), new ByteArrayInputStream(out.toByteArray()));
        assertEquals("noreply@example.com", sent.getFrom()[0].toString());
        assertEquals("alice@example.com", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(subject, sent.getSubject());
        // Requires an outer multipart whose first part is itself a multipart with the HTML text
        // first; any other layout fails here with a ClassCastException.
        MimeMultipart related = (MimeMultipart) ((MimeMultipart) sent.getContent()).getBodyPart(0).getContent();
        return (String) related.getBodyPart(0).getContent();
    }

    @Test
    public void emailCode() throws Exception {
        // startsWith pins only the opening of the body, so anything the builder appends after it
        // is not checked.
        assertThat(send(JavaMail::buildEmailCode, "邮箱验证", "code", "4821"),
                startsWith("<h1>您的邮箱验证码为：<span style='color: red;'>4821</span>,5分钟内有效"));
    }

    @Test
    public void loginCode() throws Exception {
        assertThat(send(JavaMail::buildLoginCode, "登录验证", "code", "1357"),
                startsWith("<h1>您的邮箱登录验证码为：<span style='color: red;'>1357</span>"));
    }

    @Test
    public void changeCode() throws Exception {
        assertThat(send(JavaMail::buildChangeCode, "修改邮箱", "code", "2468"),
                startsWith("<h1>您正在修改邮箱，验证码为：<span style='color: red;'>2468</span>"));
    }

    @Test
    public void registerSuccess() throws Exception {
        assertThat(send(JavaMail::buildRegisterSuccess, "账号激活",
                "username", "张三", "app", "商城", "password", "pw1", "url", "https://example.com/a?k=1"),
                containsString("<div>亲爱的张三,您已成功注册【商城】，初始密码为pw1,请妥善保管。</div>"
                        + "<div><a href='https://example.com/a?k=1'>立即激活账号</a></div>"));
    }

    @Test
    public void resetPwdSuccess() throws Exception {
        assertThat(send(JavaMail::buildResetPwdSuccess, "密码重置", "username", "张三", "app", "商城", "password", "pw2"),
                containsString("<div>亲爱的张三,您已成功重置【商城】会员密码pw2,请妥善保管。</div>"));
    }

    @Test
    public void exceptionMsg() throws Exception {
        assertThat(send(JavaMail::buildExceptionMsg, "系统异常", "app", "商城", "msg", "数据库连接失败"),
                containsString("<div>亲爱的管理员,检测到应用【商城】系统异常：数据库连接失败,请及时处理。</div>"));
    }

    @Test
    public void profileMsgKeepsMarkup() throws Exception {
        // Here and in htmlMail the caller's markup comes back unchanged, while the values in
        // callerValuesAreEscaped are escaped.
        assertEquals("<p>资料已更新</p>", send(JavaMail::buildProfileMsg, "资料变更", "subject", "资料变更", "msg", "<p>资料已更新</p>"));
    }

    @Test
    public void htmlMail() throws Exception {
        assertEquals("<b>你好</b>", send(JavaMail::buildHtmlMail, "通知", "subject", "通知", "html", "<b>你好</b>"));
    }

    @Test
    public void callerValuesAreEscaped() throws Exception {
        // The url value contains single quotes to check that it cannot close the href attribute.
        String html = send(JavaMail::buildRegisterSuccess, "账号激活",
                "username", "<a&b>", "app", "\"x\"", "password", "p", "url", "x' onclick='y");
        assertThat(html, containsString("亲爱的&lt;a&amp;b&gt;,您已成功注册【&quot;x&quot;】"));
        // The single quote becomes &#39;, so the whole value stays inside href='...'.
        assertThat(html, containsString("<a href='x&#39; onclick=&#39;y'>"));
    }

    /**
     * A malformed To address must fail while the mail is being built, wrapped as
     * MailPreparationException, not later when it is sent.
     */
    @Test(expected = MailPreparationException.class)
    public void badAddressIsThrown() throws Exception {
        JSONObject param = new JSONObject();
        param.put("from", "noreply@example.com");
        param.put("to", "alice@@example.com");
        JavaMail.buildEmailCode(sender.createMimeMessage(), param);
    }
}
