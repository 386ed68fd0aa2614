package ipc

/**
 * Tells the IPC clients that the user tapped the WLAN auto-download switch. Looked up from Koin with
 * getOrNull, so when none is bound no event is sent.
 */
interface WlanAutoEventSender {
    fun sendClickEvent()
}
