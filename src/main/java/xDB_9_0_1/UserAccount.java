package xDB_9_0_1;

/**
 * This class represents a user account: a database user with its login-name, password and id,
 * stored as a user element in the user document.
 */
public final class UserAccount extends AbstractUser {
    private final ElementNode element;

    /**
     * Constructor
     * @param elem account data for the account instance
     */
    public UserAccount(ElementNode elem) {
        this.element = elem;
    }

    /* -------------------------- SETTERS -------------------------- */

    /**
     * Create and store the account in the repository document.
     * The password is stored encrypted.
     * @param repository user-repository document
     * @param name user name
     * @param id account identification
     * @param password plaintext password for this user account
     * @return the newly created and stored user account
     */
    public static AbstractUser create(StoredDocument repository, String name, int id, String password) {
        /* check password before adding */
        checkPasswordNotNull(password);
        // The password is checked before any element is created, so a rejected password adds
        // nothing to the repository.
        ElementNode elem = repository.createElementNS(null, "user");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(id));
        // Only the encrypted form is stored; the plaintext is not written to the element.
        String crypt = PasswordHasher.encryptPassword(password);
        elem.setAttributeNS(null, "password", crypt);
        repository.getDocumentElement().appendChild(elem, true);
        return new UserAccount(elem);
    }

    /* -------------------------- GETTERS -------------------------- */

    /**
     * Transaction session
     * @return session for this account
     */
    @Override
    public AbstractSession getSession() {
        // The account's session is taken from its element.
        return element.getSession();
    }


    /**
     * The username
     * @return username
     */
    public String getName() {
        return getElement().getAttributeNS(null, "name");
    }

    /**
     * The elementnode for this account
     */
    @Override
    public ElementNode getElement() {
        return element;
    }


    /**
     * Check for the administrator account.
     * The administrator has id 0
     * @return true if it is the administrator, false otherwise
     */
    public boolean isAdministrator() {
        // Only id 0 counts as administrator.
        return getId() == 0;
    }
}
