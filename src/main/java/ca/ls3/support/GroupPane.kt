/*
 * Three pane choices, whose ordinals follow the declared order New, Browse, Add.
 */
package ca.ls3.support

enum class GroupPane { New, Browse, Add }
