package com.belretra.esignsdk.data;

/**
 * Posted on EventBus to close the H5 page.
 */
public class CloseEvent {
}
