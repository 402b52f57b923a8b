/*
 * Immutable pair of name and e-mail kept in the address book list; toString gives the text the
 * list shows.
 */
package legacy.smart.swing.addressbook;

/**
 * One entry of the address book: a name and an e-mail address.
 */
public class Address {

    private String name;
    private String email;

    public Address(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Shown in the address list, e.g. "Ann <ann@example.com>", or the e-mail alone without a name.
     */
    public String toString() {
        // A blank name such as "  " counts as none.
        if (name == null || name.trim().length() == 0) {
            return email;
        }
        return name + " <" + email + ">";
    }
}
