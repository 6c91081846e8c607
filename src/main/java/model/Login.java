/*
 * Mutable holder for a signed-in user's user, role, company, session and token values, plus a
 * numeric type. Each field is read and written only through its matching getter and setter, and
 * nothing checks values or ties fields to one another.
 */
package model;

public class Login {


    /**
     * The id fields are boxed Long, so they read as null until set; callers that unbox them to
     * long must set them first.
     */
    private Long _user_id;
    private String _username;

    private Long _role_id;


    private Long _company_id;
    private String _company_name;
    private Long _session_id;
    private String _token;
    /**
     * Unlike the Long ids, this primitive reads as 0 when never set.
     */
    private  int TypeId;
    public Login() {
    }
    public Long getUser_id() {
        return _user_id;
    }

    public void setUser_id(Long UID) {
        _user_id = UID;
    }

    public String getUserName() {
        return _username;
    }

    public void setUserName(String username) {
        _username = username;
    }


    public Long getRole_id() {
        return _role_id;
    }
    public void setRole_id(Long role_id) {
        _role_id = role_id;
    }


    public Long getCompany_id() {
        return _company_id;
    }

    public void setCompany_id(Long company_id) {
        _company_id = company_id;
    }

    public String getCompany_name() {
        return _company_name;
    }

    public void setCompany_name(String company_name) {
        _company_name = company_name;
    }
    public Long getSession_id() {
        return _session_id;
    }

    public void setSession_id(Long session_id) {
        _session_id = session_id;
    }
    public String getToken() {
        return _token;
    }

    public void setToken(String token) {
        _token = token;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int typeId) {
        TypeId = typeId;
    }

}
