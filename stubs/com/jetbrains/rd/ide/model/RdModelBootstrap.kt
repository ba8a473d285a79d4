// Stand-in for the maker's bootstrap class of linked call sites: empty, so no link is made.
package com.jetbrains.rd.ide.model

class RdModelBootstrap
