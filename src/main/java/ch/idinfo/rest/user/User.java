package ch.idinfo.rest.user;

/**
 * Identified only by its login. toString shows it and prints User[null] before setLogin is called.
 */
public class User
{
    private String m_login;

    public User()
    {
    }

    @Override
    public String toString()
    {
        return "User[" + m_login + "]";
    }

    /**
     * Set du login utilisateur
     * @param login
     */
    public void setLogin( String login )
    {
        m_login = login;
    }

    /**
     * Get du login utilisateur
     */
    public String getLogin()
    {
        return m_login;
    }
}
