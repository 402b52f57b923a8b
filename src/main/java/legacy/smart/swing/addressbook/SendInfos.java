/*
 * Value holder for one outgoing mail: comma-separated recipients, sender name and email, subject,
 * SMTP host and message body.
 */
package legacy.smart.swing.addressbook;

import java.util.HashMap;

public class SendInfos {

    String tos;
    String fromName;
    String fromEmail;
    String subj;
    String smtp;
    /**
     * Both constructors assign message, so this initial value is always replaced.
     */
    String message=" ";

    public SendInfos(String tos, String fromName, String fromEmail, String subj, String smtp, String message) {
        this.tos = tos;
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.subj = subj;
        this.smtp = smtp;
        this.message = message;
    };

    /**
     * Without a message argument, the body is set to a single space.
     */
    public SendInfos(String tos, String fromName, String fromEmail, String subj, String smtp) {
        this.tos = tos;
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.subj = subj;
        this.smtp = smtp;
        this.message = " ";
    };

    public String getTos() {
        return tos;
    }

    /**
     * tos must not be null, since it is split directly. Entries are kept untrimmed as map keys,
     * and blank ones are dropped; "a@x, b@y,,a@x" gives keys "a@x" and " b@y", size 2. An empty
     * tos gives an empty map, which the Send check treats as no recipients.
     */
    public HashMap getHashTos() {
        String[] emails = tos.split(",");
        HashMap ex = new HashMap();
        for (String e : emails) {
            if (e.trim().length()>0) ex.put(e, "1");
        }
        return  ex;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getSubj() {
        return subj;
    }

    public String getSmtp() {
        return smtp;
    }

    public String getMessage() {
        return message;
    }
}
