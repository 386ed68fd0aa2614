package order

/**
 * Looked up from Koin by OPushDataMessageCallbackService when an information push arrives.
 */
interface IOrderManager
