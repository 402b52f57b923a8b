/*
 * Mails the DEMO 2D configuration through both sendEmail forms of ConfigurationRW to a GreenMail
 * SMTP server, then reads back what arrived. setUp starts the server and prepares an offline
 * manager whose ReadTimeout is 120. Each test sends, checks the headers and body text, and loads
 * the zipped attachment back as a configuration. tearDown stops the server.
 */
package legacy.smart.hhr.configuration;

import static org.junit.Assert.assertEquals;

import java.io.File;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.addressbook.SendInfos;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration goes by e-mail, zipped, to an SMTP server on 127.0.0.1.
 */
public class SendEmailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;
	private DeviceManager dm;

	@Before
	public void setUp() throws Exception {
		// dynamicPort lets GreenMail take a free port instead of 3025, so server() reads the port
		// from the running server.
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO 2D", "1.00");
		dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		dm.getConf().getParameterByName("ReadTimeout").setActualValue("120");
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	private String server() {
		return "127.0.0.1:" + smtp.getSmtp().getPort();
	}

	/** The attachment, saved and loaded back as a configuration file. */
	private Configuration attachment(MimeMultipart content) throws Exception {
		// Part 0 is the text and part 1 the zip, whose name carries model and release. The saved
		// file then tells getDeviceIdByFile which definition to use.
		MimeBodyPart zip = (MimeBodyPart) content.getBodyPart(1);
		assertEquals("config_DEMO 2D_1.00.xml.zip", zip.getFileName());
		File f = new File(tmp.getRoot(), zip.getFileName());
		zip.saveFile(f);
		Configuration conf = ConfigurationFactory.elabConfig(DeviceId.getDeviceIdByFile(f).getXml());
		new ConfigurationRW(conf).load(conf.getXml());
		return conf;
	}

	@Test
	public void addressBookFormSendsToEveryRecipient() throws Exception {
		// as ACT_EMAIL_CONFIG_FILE does with what the address book dialog returns
		ConfigurationRW rw = new ConfigurationRW(dm);
		rw.setOnline(!dm.isOffline());
		// The recipient string has a space and a trailing comma, and exactly two addresses must
		// come out of it. GreenMail keeps one copy per recipient, hence two messages, each listing
		// both recipients.
		rw.sendEmail(new SendInfos("a@test.local, b@test.local,", "Ann", "ann@test.local", "conf", server(), "see attachment"));

		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(2, got.length);
		MimeMessage m = got[0];
		// From combines the sender name and address given in SendInfos.
		assertEquals("Ann <ann@test.local>", ((InternetAddress) m.getFrom()[0]).toUnicodeString());
		assertEquals(2, m.getAllRecipients().length);
		assertEquals("conf", m.getSubject());
		MimeMultipart content = (MimeMultipart) m.getContent();
		assertEquals("see attachment", content.getBodyPart(0).getContent());
		assertEquals("120", attachment(content).getParameterByName("ReadTimeout").getActualValue());
	}

	@Test
	public void remoteFormNamesTheRecipientAndFillsAnEmptyMessage() throws Exception {
		// as the remote SENDCONFIG command does
		new ConfigurationRW(dm).sendEmail("ann@test.local", "Ann", "conf", "bob@test.local", "Bob", server(), "");

		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Bob <bob@test.local>", ((InternetAddress) m.getRecipients(MimeMessage.RecipientType.TO)[0]).toUnicodeString());
		MimeMultipart content = (MimeMultipart) m.getContent();
		assertEquals("Device configuration", content.getBodyPart(0).getContent());
		assertEquals("120", attachment(content).getParameterByName("ReadTimeout").getActualValue());
	}
}
