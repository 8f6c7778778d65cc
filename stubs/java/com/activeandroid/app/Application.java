// Stand-in for com.activeandroid.app.Application (ActiveAndroid): a bare android.app.Application;
// the app uses nothing else of ActiveAndroid.
package com.activeandroid.app;

/**
 * Sets up no ActiveAndroid database, unlike the real class.
 */
public class Application extends android.app.Application {
}
