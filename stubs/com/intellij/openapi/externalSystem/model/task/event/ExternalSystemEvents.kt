// Stand-in for the host IDE's external-system progress events.
package com.intellij.openapi.externalSystem.model.task.event

/**
 * Here a class holding only a display name and an event time, where the platform declares
 * OperationDescriptor as an interface.
 */
class OperationDescriptor(val displayName: String, val eventTime: Long)

open class ExternalSystemProgressEvent<T : OperationDescriptor>(val eventId: String, val parentEventId: String?, val descriptor: T)

class ExternalSystemStartEvent<T : OperationDescriptor>(eventId: String, parentEventId: String?, descriptor: T) :
  ExternalSystemProgressEvent<T>(eventId, parentEventId, descriptor)

class ExternalSystemStatusEvent<T : OperationDescriptor>(eventId: String, parentEventId: String?, descriptor: T) :
  ExternalSystemProgressEvent<T>(eventId, parentEventId, descriptor)

class ExternalSystemFinishEvent<T : OperationDescriptor>(eventId: String, parentEventId: String?, descriptor: T, val operationResult: OperationResult) :
  ExternalSystemProgressEvent<T>(eventId, parentEventId, descriptor)

interface OperationResult

class SuccessResult : OperationResult

class FailureResult : OperationResult

class SkippedResult : OperationResult
