/*
 * A schema tree node of type 0 that holds a namespace and a local name. findEntry resolves a
 * slash-separated path through child nodes, one segment per level. It returns the result only if
 * that node is of type 1.
 */
package ObroVia;

public class SchemaNode extends TreeNode
{
	private String label = "";
	private String namespace = "";
	private String name = "";
	
	public SchemaNode()
	{
		super.setType(0);
	}
	
	public String getQualifiedName()
	{
		// Joins the two parts with a hyphen; for example, namespace ns and name item give ns-item.
		return namespace+'-'+name;
	}

	public String getLocalName()
	{
		return name;
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public SchemaEntry findEntry(String dir)
	{
		TreeNode node = resolvePath(this, dir);
		if(node != null && node.getType() == 1)
			return (SchemaEntry)node;
		return null;
	}
	
	private static String stripLeadingSlash(String dir)
	{
		if(dir.startsWith("/"))
			dir = dir.substring(1);
		return dir;
	}
	
	private static TreeNode resolvePath(TreeNode node, String dir)
	{
		dir = stripLeadingSlash(dir);
		String firstDir;
		String remainingDir;
		firstDir = remainingDir = dir;
		
		int i = firstDir.indexOf('/');
		// Only a slash after the first character splits the path, so a/b/c yields segment a and
		// the rest b/c.
		if(i > 0)
		{
			firstDir = firstDir.substring(0, i);
			remainingDir = dir.substring(i + 1);
		}
		else
			remainingDir = null;

		TreeNode newNode = null;
		// look for child with matching label first
		for (i = 0; i < node.getChildCount(); i++)
		{
			newNode = node.getChild(i);
			// Labels take priority: names are checked only when no child's label matches the
			// segment.
			if (firstDir.equals(newNode.getLabel()))
				break;

			newNode = null;
		}
		
		// look for child with matching name
		if (newNode == null)
		{
			for (i = 0; i < node.getChildCount(); i++)
			{
				newNode = node.getChild(i);
				if (firstDir.equals(newNode.getName()))
					break;

				newNode = null;
			}
		}

		if (newNode == null) // nothing found
			return null;
		if (remainingDir == null) // resolved whole path
			return newNode;
		
		return resolvePath(newNode, remainingDir);
	}								  
}
