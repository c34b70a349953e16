// Stand-in for the Facebook SDK's share content (com.facebook.share): see ShareDialog.
package com.facebook.share.model;

public abstract class ShareContent<P, E> {
}
