// Stand-in for the Realm-generated proxy interface that model/Announcement.java implements
// (io.realm.com_solbevio_surefleet_model_AnnouncementRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

import java.util.Date;

public interface n {
    void a(String t);
    void a(Date t);
    void b(String t);
    void c(String t);
    void d(String t);
    String e();
    String f();
    String g();
    String h();
    Date i();
    String j();
}
