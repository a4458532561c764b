/*
 * Immutable pair of the protocol state and the conversation result that ProtocolStateResultParser
 * reads from a response; the state is non-null as parsed, while the result may be null.
 */
package app.payment.request;

public final class ProtocolStateResult {
   private final String protocolState;
   /**
    * Null when the response lacks EMV_CONVERSATION_RESULT, since the parser does not check it.
    */
   private final String conversationResult;

   public ProtocolStateResult(String protocolState, String conversationResult) {
      this.protocolState = protocolState;
      this.conversationResult = conversationResult;
   }

   public final String getConversationResult() {
      return this.conversationResult;
   }

   public final String getProtocolState() {
      return this.protocolState;
   }
}
