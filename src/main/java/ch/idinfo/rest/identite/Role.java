/*
 * Extends Identite with a role id and role number; getId still returns the inherited identity id,
 * not m_roleId.
 */
package ch.idinfo.rest.identite;

public class Role extends Identite
{
    private int m_roleId;
    private String m_noRole;

    public int getRoleId()
    {
        return m_roleId;
    }

    public void setRoleId(int roleId)
    {
        this.m_roleId = roleId;
    }

    public String getNoRole()
    {
        return m_noRole;
    }

    public void setNoRole(String noRole)
    {
        this.m_noRole = noRole;
    }
}
