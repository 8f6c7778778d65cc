// Stand-in for the Realm-generated proxy interface that model/User.java implements
// (io.realm.com_solbevio_surefleet_model_UserRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import java.util.Date;

public interface au {
    void a(Boolean b);
    void a(Date date);
    void b(Date date);
    void b(boolean b);
    Boolean f_();
    void g(String email);
    boolean g_();
    void h(String forename);
    void i(String surname);
    void j(String address);
    String k();
    void k(String insurer);
    String l();
    void l(String telephone);
    String m();
    void m(String reg);
    String n();
    void n(String accessToken);
    String o();
    String p();
    String q();
    String r();
    String s();
    Date u();
    Date v();
}
