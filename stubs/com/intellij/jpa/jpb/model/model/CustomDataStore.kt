// Stand-in for the JPA model plug-in's data stores.
package com.intellij.jpa.jpb.model.model

class CustomDataStore(val id: String, val dbProperties: DbProperties?)

class DbProperties(val url: String)
