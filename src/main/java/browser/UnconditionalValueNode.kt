package browser

import tostring.ValueNode

/** A node that is printed even when its value is null. */
class UnconditionalValueNode(kind: Int, flag: Boolean) : ValueNode(kind, flag)
