package com.tormerio.app.push.impl;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Empty subclass: all message handling is inherited from FirebaseMessagingService.
 */
public class FcmFirebaseMessagingService extends FirebaseMessagingService {}
