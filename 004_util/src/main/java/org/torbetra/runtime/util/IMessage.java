/*
 * Contract for a message that exposes its text and a separate code string.
 */
package org.torbetra.runtime.util;

public interface IMessage {

    public String getText();

    public String getCode();

}
