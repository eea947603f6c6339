/*
 * Holds a client id and a tenant id as plain strings, each null until its setter is called.
 */
package ch.idinfo.rest.user;

public class Msal
{
    private String m_clientId;
    private String m_tenantId;

    public String getClientId()
    {
        return m_clientId;
    }

    public void setClientId( String clientId )
    {
        m_clientId = clientId;
    }

    public String getTenantId()
    {
        return m_tenantId;
    }

    public void setTenantId( String tenantId )
    {
        m_tenantId = tenantId;
    }
}
