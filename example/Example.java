import com.alibaba.fastjson.JSONObject;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSenderImpl;

import store.shenglong.email.JavaMail;

/** Builds a verification-code mail from the arguments (from, to, code) and prints it. Nothing is sent. */
public class Example {

    public static void main(String[] args) throws Exception {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setDefaultEncoding("UTF-8");
        JSONObject param = new JSONObject();
        // Needs three arguments in order from, to, code; fewer throw
        // ArrayIndexOutOfBoundsException.
        param.put("from", args[0]);
        param.put("to", args[1]);
        param.put("code", args[2]);
        MimeMessage mail = JavaMail.buildEmailCode(sender.createMimeMessage(), param);
        // Prints the raw MIME source, headers included.
        mail.writeTo(System.out);
    }
}
