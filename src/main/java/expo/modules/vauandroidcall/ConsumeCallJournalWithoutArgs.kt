/*
 * Ignores its arguments and returns whatever NativeCallJournal.consume yields.
 */
package expo.modules.vauandroidcall

class ConsumeCallJournalWithoutArgs : Function1<Array<Any?>, Any?> {
  override fun invoke(@Suppress("UNUSED_PARAMETER") unused: Array<Any?>): Any? =
    NativeCallJournal.consume()
}
