/*
 * Sends mail through SmtpUtil to a GreenMail SMTP server that each test starts fresh on HOST:PORT
 * and stops afterwards. The server registers the sender as a user with PASSWORD, so a client built
 * with the right password can send and one with another password is refused. Each test calls send
 * or sendForFile and then reads back what GreenMail received: subject, sender, body, recipients,
 * attachment names and attachment content.
 */
package io.github.alrimex.common.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

/**
 * SmtpUtil against GreenMail on a loopback port, with the sender's account.
 */
class SmtpUtilTest {
    /**
     * The mail.test.host and mail.test.port system properties replace these defaults, so the
     * server can be moved off a port that is already in use.
     */
    private static final String HOST = System.getProperty("mail.test.host", "127.0.0.1");
    private static final int PORT = Integer.getInteger("mail.test.port", 3025);
    private static final String FROM = "sender@example.com";
    private static final String PASSWORD = "Sender-pass1";

    private GreenMail greenMail;

    @BeforeEach
    void startServer() {
        greenMail = new GreenMail(new ServerSetup(PORT, HOST, ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Registers FROM as the login with PASSWORD; without it, the SMTP login that
        // smtp(PASSWORD) performs has no account to match.
        greenMail.setUser(FROM, FROM, PASSWORD);
    }

    @AfterEach
    void stopServer() {
        // Stopping frees the port, so the next test's startServer can bind it again.
        greenMail.stop();
    }

    /**
     * Each call builds a new client for FROM against the test server; only the password varies
     * between tests.
     */
    private static SmtpUtil smtp(String password) {
        return new SmtpUtil(FROM, password, HOST, PORT, false);
    }

    /** Names of the attachments of a received message. */
    private static List<String> attachments(MimeMessage message) throws Exception {
        List<String> names = new ArrayList<>();
        Multipart multipart = (Multipart) message.getContent();
        // Starts at 1 because part 0 holds the message text and every later part is an attachment.
        // For the two-file mail, parts 1 and 2 give [first.txt, second.csv].
        for (int i = 1; i < multipart.getCount(); i++) {
            names.add(multipart.getBodyPart(i).getFileName());
        }
        return names;
    }

    @Test
    void sendsHtmlToRecipientsAndCc() throws Exception {
        smtp(PASSWORD).send("a@example.com,b@example.com", "c@example.com", "Subject 1", "<b>hello</b>", null);
        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail stores one copy per envelope recipient, so two TO addresses plus one CC give
        // 3. Every copy carries the same headers, so checking received[0] is enough.
        assertEquals(3, received.length);
        MimeMessage message = received[0];
        assertEquals("Subject 1", message.getSubject());
        assertEquals(FROM, message.getFrom()[0].toString());
        assertEquals("<b>hello</b>", GreenMailUtil.getBody(message));
        assertEquals("[a@example.com, b@example.com]", Arrays.toString(message.getRecipients(Message.RecipientType.TO)));
        assertEquals("[c@example.com]", Arrays.toString(message.getRecipients(Message.RecipientType.CC)));
    }

    @Test
    void sendsFilesAndMultipartFiles(@TempDir Path temp) throws Exception {
        File first = Files.write(temp.resolve("first.txt"), "one".getBytes(StandardCharsets.UTF_8)).toFile();
        File second = Files.write(temp.resolve("second.csv"), "a,b".getBytes(StandardCharsets.UTF_8)).toFile();
        smtp(PASSWORD).sendForFile("a@example.com", null, "Files", "<p>files</p>", Arrays.asList(first, second));
        MockMultipartFile upload = new MockMultipartFile("file", "upload.txt", "text/plain", "up".getBytes());
        // A null CC in the first call and an empty CC here both add no recipient, so each mail
        // yields exactly one stored message.
        smtp(PASSWORD).send("a@example.com", "", "Upload", "<p>upload</p>",
                            Collections.singletonList(new SmtpUtil.MultipartFileDataSource(upload)));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Files", received[0].getSubject());
        assertEquals(Arrays.asList("first.txt", "second.csv"), attachments(received[0]));
        assertTrue(GreenMailUtil.getBody(received[0]).contains("<p>files</p>"));
        assertEquals(Collections.singletonList("upload.txt"), attachments(received[1]));
        // Part 1 of the upload mail is the attachment built from the MockMultipartFile, so its
        // body is the uploaded bytes.
        assertEquals("up", GreenMailUtil.getBody(((Multipart) received[1].getContent()).getBodyPart(1)));
    }

    @Test
    void wrongPasswordIsRefused() {
        RuntimeException refused = assertThrows(RuntimeException.class,
                                                () -> smtp("wrong").send("a@example.com", null, "S", "b", null));
        // 535 is the SMTP reply for failed authentication; it is also passed as the failure
        // message so a different error is shown in full.
        assertTrue(refused.getMessage().contains("535"), refused.getMessage());
        // The refusal happens before any message is accepted.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
