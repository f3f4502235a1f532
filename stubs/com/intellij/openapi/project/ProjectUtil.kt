// Stand-in for the host platform's projects: only the default project that progress is shown for.
package com.intellij.openapi.project

class Project

object ProjectUtil {
  private val defaultProject = Project()

  fun currentOrDefaultProject(project: Project?): Project = project ?: defaultProject
}
