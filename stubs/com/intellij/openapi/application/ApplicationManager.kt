// Stand-in for the host IDE's application and its plug-in loader: one application with its own
// coroutine scope. Each class that META-INF/plugin.xml on the class path names is created once,
// a constructor taking a CoroutineScope getting a child of the application's scope, and handed
// out by type.
package com.intellij.openapi.application

import com.intellij.platform.util.coroutines.childScope
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.w3c.dom.Element

class Application {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("Application"))

  private val instances: List<Any> by lazy {
    val document = javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml")!!.use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
    }
    val elements = document.getElementsByTagName("*")
    (0 until elements.length).map { elements.item(it) as Element }
      .mapNotNull { it.getAttribute("implementation").ifEmpty { it.getAttribute("serviceImplementation") }.ifEmpty { null } }
      .map { create(Class.forName(it)) }
  }

  private fun create(type: Class<*>): Any {
    val constructor = type.declaredConstructors.single()
    constructor.isAccessible = true
    return if (constructor.parameterTypes.contentEquals(arrayOf(CoroutineScope::class.java)))
      constructor.newInstance(coroutineScope.childScope(type.simpleName))
    else constructor.newInstance()
  }

  /** The instances of the plug-in's classes that are of [type]. */
  fun <T : Any> getExtensions(type: Class<T>): List<T> = instances.filterIsInstance(type)

  fun <T : Any> getService(type: Class<T>): T = getExtensions(type).single()
}

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}
