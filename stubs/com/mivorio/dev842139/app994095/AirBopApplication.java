package com.mivorio.dev842139.app994095;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base, which is not available: a plain
 * Application that registers for no push messages.
 */
public class AirBopApplication extends Application {
}
