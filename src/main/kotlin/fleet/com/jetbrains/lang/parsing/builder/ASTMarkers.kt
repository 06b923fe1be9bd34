package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.psi.tree.IElementType

/**
 * A finished marker tree: markers in preorder, marker 0 the root.
 */
interface ASTMarkers {
  /**
   * 1 for a node finished with done, 3 for one finished with collapse.
   */
  fun kind(i: Int): Int

  fun elementType(i: Int): IElementType

  fun lexemeCount(i: Int): Int

  /**
   * Lexemes from the end of the previous sibling, or from the parent's start for a first child, to
   * the node's start.
   */
  fun lexemeRelOffset(i: Int): Int

  fun collapsed(i: Int): Boolean

  /**
   * The parent marker, -1 for the root.
   */
  fun parent(i: Int): Int

  /**
   * The number of markers in the node's subtree, itself included.
   */
  fun subtreeSize(i: Int): Int
}

fun firstChild(markers: ASTMarkers, i: Int): Int = if (markers.subtreeSize(i) > 1) i + 1 else -1

fun nextSibling(markers: ASTMarkers, i: Int): Int {
  val parent = markers.parent(i)
  val next = i + markers.subtreeSize(i)
  return if (parent != -1 && next < parent + markers.subtreeSize(parent)) next else -1
}
