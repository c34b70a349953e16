// Stand-in for the Facebook SDK's photo or video (com.facebook.share): see ShareDialog.
package com.facebook.share.model;

public abstract class ShareMedia {
}
