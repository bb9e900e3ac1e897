/*
 * Sends HTML email over authenticated SMTP, with or without attachments. The constructor stores
 * the sender credentials and builds the JavaMail properties once. Each send call opens a new
 * Session from those properties, builds a MimeMessage with comma-separated To and optional Cc
 * recipients, and passes it to Transport. Attachments arrive as DataSource instances: sendForFile
 * wraps plain files, and the nested MultipartFileDataSource adapts Spring uploads. Any failure is
 * logged and rethrown as a RuntimeException that carries only the cause's message.
 */
package io.github.alrimex.common.mail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class SmtpUtil {
    private static final Logger logger = LoggerFactory.getLogger(SmtpUtil.class);
    private final String from;
    private final String password;
    /**
     * Filled only by the constructor and read by every send call's Session; it holds host, port
     * and flags but never the password.
     */
    private final Properties properties = new Properties();

    /**
     * 用于发送邮件
     *
     * @param from     发送者SMTP邮箱
     * @param password 发送者密码
     * @param smtpHost 邮件服务器SMTP地址
     * @param smtpPort 邮件服务器端口
     * @param ssl      是否需要安全连接
     */
    public SmtpUtil(String from, String password, String smtpHost, int smtpPort, boolean ssl) {
        this.from = from;
        this.password = password;
        properties.setProperty("mail.smtp.host", smtpHost);
        // Properties holds strings, so the port is converted, e.g. 465 becomes "465".
        properties.setProperty("mail.smtp.port", smtpPort + "");
        if (ssl) {
            // With ssl set, the connection is wrapped in TLS from the first byte; without it the
            // socket stays plain.
            properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        // Auth is always on, so the Authenticator built in send is consulted for every message.
        properties.setProperty("mail.smtp.auth", "true");
    }

    public SmtpUtil(String from, String password, String smtpHost) {
        // Defaults to port 25 with no SSL.
        this(from, password, smtpHost, 25, false);
    }

    /**
     * @param to   收件人
     * @param cc   抄送
     * @param dataSources 附件
     */
    public void send(String to, String cc, String subject, String content, final List<? extends DataSource> dataSources) {
        try {
            // The anonymous Authenticator captures the from and password fields, so the sender
            // address doubles as the login name.
            Session session = Session.getInstance(properties, new Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(from, password);
                }
            });
            MimeMessage message = new MimeMessage(session);

            //设置来自
            message.setFrom(new InternetAddress(from));
            //设置收件人,多个收件人
            String[] tos = to.split(",");
            Address[] toAddresses = new InternetAddress[tos.length];
            for (int i = 0; i < tos.length; i++) {
                toAddresses[i] = new InternetAddress(tos[i]);
            }
            message.addRecipients(Message.RecipientType.TO, toAddresses);
            //抄送
            if (StringUtils.isNotBlank(cc)) {
                String[] ccs = cc.split(",");
                Address[] ccAddresses = new InternetAddress[ccs.length];
                for (int i = 0; i < ccs.length; i++) {
                    ccAddresses[i] = new InternetAddress(ccs[i]);
                }
                message.addRecipients(Message.RecipientType.CC, ccAddresses);
            }
            //邮件标题
            message.setSubject(subject);
            // Without attachments the HTML string is the whole body; with attachments it becomes
            // the first part of a multipart body, followed by one part per DataSource.
            if (dataSources == null || dataSources.size() == 0) {
                message.setContent(content, "text/html;charset=utf-8");
            } else {
                Multipart multipart = new MimeMultipart();
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(content, "text/html;charset=utf-8");
                multipart.addBodyPart(messageBodyPart);

                for (DataSource dataSource : dataSources) {
                    messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setDataHandler(new DataHandler(dataSource));
                    // The attachment's file name shown to the recipient comes from
                    // DataSource.getName().
                    messageBodyPart.setFileName(dataSource.getName());
                    multipart.addBodyPart(messageBodyPart);
                }
                //发送附件
                message.setContent(multipart);
            }
            Transport.send(message);
        } catch (Exception e) {
            // Every checked or unchecked failure lands here; callers receive only a
            // RuntimeException built from the message, so the original exception type reaches them
            // only through the printed stack trace.
            logger.warn("properties={}", properties);
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public void sendForFile(String to, String cc, String subject, String content, List<File> filePaths) {
        List<DataSource> list=new ArrayList<>();
        // Each File is wrapped in a FileDataSource, so its name and content type come from the
        // file itself; a null list throws before send is reached.
        for (File file:filePaths){
            list.add(new FileDataSource(file));
        }
        send(to,cc,subject,content,list);
    }

    /**
     * Adapts an uploaded Spring MultipartFile to the DataSource that send expects; its name is the
     * client's original file name, and its content type is guessed from that name by the default
     * FileTypeMap.
     */
    public static class MultipartFileDataSource implements DataSource {
        private MultipartFile multipartFile;

        public MultipartFileDataSource(MultipartFile multipartFile) {
            this.multipartFile = multipartFile;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call asks the upload for a fresh stream, which is what DataHandler reads when
            // the message is written.
            return multipartFile.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return null;
        }

        @Override
        public String getContentType() {
            return FileTypeMap.getDefaultFileTypeMap().getContentType(multipartFile.getOriginalFilename());
        }

        @Override
        public String getName() {
            return multipartFile.getOriginalFilename();
        }
    }
}
