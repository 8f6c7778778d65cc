// Stand-in for the Realm-generated proxy interface that model/Review.java implements
// (io.realm.com_solbevio_surefleet_model_ReviewRealmProxyInterface): exactly the accessors it overrides.
package io.realm;

/**
 * Realm's generated interface declares a getter and a setter for every persisted field; only some
 * are declared here.
 */
public interface com_solbevio_surefleet_model_ReviewRealmProxyInterface {
    void realmSetScore(Integer score);
    String realmGetTitle();
    String realmGetBody();
    String realmGetComment();
    void realmSetBody(String body);
    String realmGetAuthor();
    void realmSetComment(String comment);
    String realmGetCreated();
    void realmSetAuthor(String author);
    Integer realmGetScore();
    void realmSetCreated(String created);
}
