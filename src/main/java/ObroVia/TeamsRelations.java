/*
 * For a given table, decides which other tables must be read first to supply its key columns and
 * returns those links as a list. Each choice depends on connection settings (GroupId, UserId,
 * authscheme, DefaultUser, DefaultGroups, IncludeAllGroups) and on which columns the current
 * criteria already fix. A key that is already fixed needs no link, so the list can be empty.
 */
package ObroVia;

import java.util.ArrayList;

public class TeamsRelations extends RelationFinder
{
	public TeamsRelations(final DataSource dataSource, final ConnectionInfo connectionInfo)
	{
		super(dataSource, connectionInfo);
		this.relationsEnabled = true;
	}

	@Override
	public ArrayList<RelationLink> relationsFor(final String table) throws RequestException
	{
		// groupSet is true only when a GroupId setting is given and the criteria do not name
		// groupid; userSet works the same way for UserId.
		final boolean groupSet = !ConfigUtils.isEmpty(this.settings.getProperty("GroupId")) && !this.criteria.hasColumn("groupid");
		final boolean userSet = !ConfigUtils.isEmpty(this.settings.getProperty("UserId")) && !this.criteria.hasColumn("userid");
		// The condition "not AzureAD, or DefaultUser is AllUsers" gates every link below that
		// fetches rows by user from Users or Chats.
		final boolean azureAd = ConfigUtils.stringsEqual(this.settings.getProperty("authscheme"), "AzureAD");
		final boolean allUsers = ConfigUtils.stringsEqual(this.settings.getProperty("DefaultUser"), "AllUsers");
		final ArrayList<RelationLink> list = new ArrayList<RelationLink>();
		// Teams is tested by this separate if, so the else-if chain below still runs for it.
		if (ConfigUtils.stringsEqual(table, "Teams") && !groupSet && !this.criteria.hasColumn("id"))
		{
			list.add(new RelationLink("GroupId", "Groups", "Id"));
		}
		if ((ConfigUtils.stringsEqual(table, "GroupMembers") || ConfigUtils.stringsEqual(table, "GroupOwners")) && !groupSet)
		{
			list.add(new RelationLink("GroupId", "Groups", "Id"));
		}
		else if (ConfigUtils.contains(GraphConnector.teamResourceTables, table, true))
		{
			// Unless all groups are requested, team resources take TeamId from Groups, and get no
			// link at all when a group id is configured; with all groups they take it from Teams.
			if (!ConfigUtils.stringsEqual(this.settings.getProperty("DefaultGroups"), "AllGroups") && !ConfigUtils.toBoolean(this.settings.getProperty("IncludeAllGroups"), false))
			{
				if (!groupSet)
				{
					list.add(new RelationLink("TeamId", "Groups", "Id"));
				}
			}
			else
			{
				list.add(new RelationLink("TeamId", "Teams", "Id"));
			}
		}
		else if (ConfigUtils.stringsEqual(table, "UserPresence") && !this.criteria.hasColumn("id") && !userSet && (!azureAd || allUsers))
		{
			list.add(new RelationLink("Id", "Users", "Id"));
		}
		else if ((!ConfigUtils.stringsEqual(table, "ChatMessages") && !ConfigUtils.stringsEqual(table, "ChatMessageAttachments") && !ConfigUtils.stringsEqual(table, "ChatMessageMentions")) || this.criteria.hasColumn("chatid"))
		{
			if (ConfigUtils.stringsEqual(table, "ChatMembers") && !this.criteria.hasColumn("chatid"))
			{
				// Example: ChatMembers with no chatid, no userid, no UserId setting and a
				// non-AzureAD scheme gets one link that fetches ChatId and UserId together from
				// Chats; otherwise only ChatId comes from chats.
				if (!this.criteria.hasColumn("userid") && (!userSet && (!azureAd || allUsers)))
				{
					list.add(new RelationLink(new String[] { "ChatId", "UserId" }, "Chats", new String[] { "Id", "UserId" }, new String[0]));
				}
				else
				{
					list.add(new RelationLink("ChatId", "chats", "Id"));
				}
			}
			else if (!ConfigUtils.stringsEqual(table, "TeamMembers") || this.criteria.hasColumn("teamid"))
			{
				if (!ConfigUtils.stringsEqual(table, "ChannelDrives") && !ConfigUtils.stringsEqual(table, "TeamTabs") && !ConfigUtils.stringsEqual(table, "ChannelMembers"))
				{
					if ((ConfigUtils.stringsEqual(table, "ChatMembers") || ConfigUtils.stringsEqual(table, "Chats") || ConfigUtils.stringsEqual(table, "OnlineMeetings")) && !this.criteria.hasColumn("userid") && (!userSet && (!azureAd || allUsers)))
					{
						list.add(new RelationLink("UserId", "Users", "Id"));
					}
					else if ((ConfigUtils.stringsEqual(table, "CallRecordSessionSegments") || ConfigUtils.stringsEqual(table, "CallRecordSessions") || ConfigUtils.stringsEqual(table, "CallRecordParticipants")) && !this.criteria.hasColumn("callrecordsid"))
					{
						list.add(new RelationLink("CallRecordsId", "CallRecords", "Id"));
					}
					else if (ConfigUtils.stringsEqual(table, "ChannelMessages") && !this.criteria.hasColumn("channelid") && !this.criteria.hasColumn("id") && !this.criteria.hasColumn("replyToid"))
					{
						// With teamid fixed, ChannelId comes from Channels and TeamId is passed
						// along; otherwise both keys come from one filter that pairs each TeamId
						// with a channel Id from Channels.
						if (this.criteria.hasColumn("teamid"))
						{
							list.add(new RelationLink("ChannelId", "Channels", "Id", new String[] { "TeamId" }));
						}
						else
						{
							final String channelFilter = "WHERE  (TeamId, ChannelId) IN (SELECT TeamId, Id FROM Channels)";
							list.add(new RelationLink("ChannelId", null, "ChannelId", channelFilter));
							list.add(new RelationLink("TeamId", null, "TeamId", channelFilter));
						}
					}
					else if (ConfigUtils.stringsEqual(table, "ChannelMessageReplies") && !this.criteria.hasColumn("messageid"))
					{
						// Columns already fixed in the criteria are passed along, and the missing
						// ones are fetched from ChannelMessages together with the message id; for
						// example, with only teamid the link fetches MessageId and ChannelId and
						// passes TeamId.
						if (this.criteria.hasColumn("channelid") && this.criteria.hasColumn("teamid"))
						{
							list.add(new RelationLink("MessageId", "ChannelMessages", "Id", new String[] { "ChannelId", "TeamId" }));
						}
						else if (this.criteria.hasColumn("teamid"))
						{
							list.add(new RelationLink(new String[] { "MessageId", "ChannelId" }, "ChannelMessages", new String[] { "Id", "ChannelId" }, new String[] { "TeamId" }));
						}
						else if (this.criteria.hasColumn("channelid"))
						{
							list.add(new RelationLink(new String[] { "MessageId", "TeamId" }, "ChannelMessages", new String[] { "Id", "TeamId" }, new String[] { "ChannelId" }));
						}
						else
						{
							list.add(new RelationLink(new String[] { "MessageId", "ChannelId", "TeamId" }, "ChannelMessages", new String[] { "Id", "ChannelId", "TeamId" }, new String[0]));
						}
					}
					else if (ConfigUtils.stringsEqual(table, "ChannelMessageReplies") && this.criteria.hasColumn("messageid") && (!this.criteria.hasColumn("channelid") || !this.criteria.hasColumn("teamid")))
					{
						// Example: a message id a'b is written into the filter as 'a''b'.
						final String messageId = this.criteria.getCriterion("messageid").getValue();
						// quotes are doubled so the value stays inside the SQL string literal
						final String escapedId = (messageId == null) ? null : messageId.replace("'", "''");
						final String messageFilter = "WHERE (TeamId, ChannelId) IN (SELECT TeamId, ChannelId FROM ChannelMessages WHERE Id = '" + escapedId + "')";
						list.add(new RelationLink("ChannelId", null, "ChannelId", messageFilter));
						list.add(new RelationLink("TeamId", null, "TeamId", messageFilter));
					}
				}
				else
				{
					// ChannelDrives, TeamTabs and ChannelMembers take channel and team together from Channels.
					list.add(new RelationLink(new String[] { "ChannelId", "TeamId" }, "Channels", new String[] { "Id", "TeamId" }, new String[] { "TeamId" }));
				}
			}
			else
			{
				list.add(new RelationLink("TeamId", "Teams", "Id"));
			}
		}
		else
		{
			list.add(new RelationLink("ChatId", "chats", "Id"));
		}
		return list;
	}
}
