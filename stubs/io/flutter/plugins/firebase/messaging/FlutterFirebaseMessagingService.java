// Stand-in for the Flutter Firebase Messaging plug-in's service (not served by any registry): the
// real FirebaseMessagingService, with nothing added.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {}
