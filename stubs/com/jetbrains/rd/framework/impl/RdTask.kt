// Stand-in for the framework's remote calls: a call's handler, set by the host, answers each request with a task.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

class RdTask<T> private constructor(val result: T) {
  companion object {
    fun <T> fromResult(result: T) = RdTask(result)
  }
}

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  // A client's call
  fun sync(request: TReq): TRes = handler!!(Lifetime.Eternal, request).result
}
