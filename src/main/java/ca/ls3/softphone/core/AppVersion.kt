package ca.ls3.softphone.core

/** This build's version: the packaged app's, else the jar's, else "dev". */
object AppVersion {
    val value: String = System.getProperty("jpackage.app-version")
        ?: AppVersion::class.java.`package`?.implementationVersion
        ?: "dev"
}
