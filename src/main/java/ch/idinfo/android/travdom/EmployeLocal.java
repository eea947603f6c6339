/*
 * Mutable holder for one row of the local employees table, filled column by column by
 * Application.getEmployeLocal. Only the identity id and the display name can be read back; the
 * Application screen uses them to open the employee's activities.
 */
package ch.idinfo.android.travdom;

public class EmployeLocal
{
   private int mId;
   private int mIdentiteId;
   private int mDateMutation;
   private String mNom;
   private String mPrenom;
   private String mNomAffiche;
   private int mRoleId;
   private String mNoRole;
   private int mEmployeId;

   public void setId(int id)
   {
      mId = id;
   }

   public int getIdentiteId()
   {
      return mIdentiteId;
   }

   public void setIdentiteId(int identiteId)
   {
      mIdentiteId = identiteId;
   }

   public void setDateMutation(int dateMutation)
   {
      mDateMutation = dateMutation;
   }

   public void setNom(String nom)
   {
      mNom = nom;
   }

   public void setPrenom(String prenom)
   {
      mPrenom = prenom;
   }

   public String getNomAffiche()
   {
      return mNomAffiche;
   }

   public void setNomAffiche(String nomAffiche)
   {
      mNomAffiche = nomAffiche;
   }

   public void setRoleId(int roleId)
   {
      mRoleId = roleId;
   }

   public void setNoRole(String noRole)
   {
      mNoRole = noRole;
   }

   public void setEmployeId(int employeId)
   {
      mEmployeId = employeId;
   }
}
