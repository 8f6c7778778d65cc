// Stand-in for the Realm-generated proxy interface that model/Review.java implements
// (io.realm.com_solbevio_surefleet_model_ReviewRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

public interface w {
    void b(Integer score);
    String d();
    String e();
    String f();
    void f(String body);
    String g();
    void g(String comment);
    String h();
    void h(String author);
    Integer i();
    void i(String created);
}
