clearTables
{
SELECT name FROM sqlite_master
WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name!='android_metadata'
ORDER BY name
}

saveUser
{
INSERT INTO users(name, accessToken, userID, lastUpdate)
VALUES(:name, :accessToken, :userID, :lastUpdate)
}

saveCompany
{
INSERT INTO companies(companyID, userID, name, enabledActions, enabledPublish, enabledFront, enabledFeedback)
VALUES(:companyID, :userID, :name, :enabledActions, :enabledPublish, :enabledFront, :enabledFeedback)
}

setCompanyLocks:companyIDs
{
UPDATE companies SET locked=COALESCE(companyID IN (:companies), 0)
}

companies:userID
{
SELECT * FROM companies
WHERE userID=:userID
ORDER BY name COLLATE NOCASE, companyID
}

company:companyID
{
SELECT * FROM companies
WHERE companyID=:companyID
LIMIT 1
}

isActionsEnabled:companyID
{
SELECT COALESCE(enabledActions, 0) FROM companies
WHERE companyID=:companyID
LIMIT 1
}

isPublishEnabled:companyID
{
SELECT COALESCE(enabledPublish, 0) FROM companies
WHERE companyID=:companyID
LIMIT 1
}

isFrontEnabled:companyID
{
SELECT COALESCE(enabledFront, 0) FROM companies
WHERE companyID=:companyID
LIMIT 1
}

enabledFeedback:companyID
{
SELECT COALESCE(enabledFeedback, 0) FROM companies
WHERE companyID=:companyID
LIMIT 1
}

saveCompanyTheme
{
INSERT INTO companyTheme(companyID, accentColor, color1, color2, iconColor, logoLink, frontBackColor)
VALUES(:companyID, :accentColor, :color1, :color2, :iconColor, :logoLink, :frontBackColor)
}

companyTheme:companyID
{
SELECT * FROM companyTheme
WHERE companyID=:companyID
LIMIT 1
}

additionalFiles
{
SELECT * FROM additionalFiles
WHERE companyID IN (SELECT companyID FROM companies)
ORDER BY companyID, itemID, fileName
}

additionalFonts
{
SELECT * FROM additionalFiles
WHERE itemID=0 AND companyID IN (SELECT companyID FROM companies)
ORDER BY companyID, fileName
}

additionalFiles:itemIDs:companyID
{
SELECT * FROM additionalFiles
WHERE companyID=:companyID AND itemID IN (:items)
ORDER BY itemID, fileName
}

saveGroup
{
INSERT INTO locations(name, groupID, companyID)
VALUES(:name, :groupID, :companyID)
}

addChildToGroup
{
INSERT INTO locationHasChild(parentID, childID)
VALUES(:parentID, :childID)
}

parentGroupID:groupID
{
SELECT parentID FROM locationHasChild
WHERE childID=:groupID
ORDER BY id
}

recursiveGroupIDs:groupID
{
WITH RECURSIVE chain(groupID, level) AS (
SELECT :groupID, 0
UNION
SELECT locationHasChild.parentID, chain.level+1 FROM locationHasChild
JOIN chain ON locationHasChild.childID=chain.groupID
WHERE locationHasChild.parentID>0
)
SELECT groupID FROM chain
GROUP BY groupID
ORDER BY MIN(level)
}

group:groupID:companyID
{
SELECT locations.*, groupData.depth AS depth, groupData.pathid AS pathid, groupData.pathname AS pathname
FROM locations LEFT JOIN groupData ON groupData.groupID=locations.groupID
WHERE locations.groupID=:groupID AND locations.companyID=:companyID
LIMIT 1
}

groups:companyID
{
SELECT locations.*, groupData.depth AS depth, groupData.pathid AS pathid, groupData.pathname AS pathname
FROM locations LEFT JOIN groupData ON groupData.groupID=locations.groupID
WHERE locations.companyID=:companyID
ORDER BY groupData.pathname COLLATE NOCASE, locations.name COLLATE NOCASE, locations.groupID
}

groups:groupIDs:companyID
{
SELECT locations.*, groupData.depth AS depth, groupData.pathid AS pathid, groupData.pathname AS pathname
FROM locations LEFT JOIN groupData ON groupData.groupID=locations.groupID
WHERE locations.groupID IN (:groups) AND locations.companyID=:companyID
}

groups:itemID
{
SELECT locations.*, groupData.depth AS depth, groupData.pathid AS pathid, groupData.pathname AS pathname
FROM groupItems
JOIN locations ON locations.groupID=groupItems.groupID
LEFT JOIN groupData ON groupData.groupID=locations.groupID
WHERE groupItems.itemID=:itemID
ORDER BY groupData.pathname COLLATE NOCASE, locations.name COLLATE NOCASE, locations.groupID
}

groupIDs:itemID
{
SELECT DISTINCT groupItems.groupID FROM groupItems
JOIN locations ON locations.groupID=groupItems.groupID
WHERE groupItems.itemID=:itemID
ORDER BY groupItems.groupID
}

groupNames:groupIDs
{
SELECT locations.name FROM locations
LEFT JOIN groupData ON groupData.groupID=locations.groupID
WHERE locations.groupID IN (:groups)
ORDER BY groupData.depth DESC
}

savePlaylistItem
{
INSERT INTO items(itemID, companyID, groupID, playlistID, name, lastUpdate, type, read, favourite, date, fileURL, iconType,
width, height, thumbnailURL, pages, appendUniqueHash, appendLocalStoragePrefix, active, forceAcc, enabledFeedback,
hasCrop, xres, yres, posx, posy, priority, numberOfViews, numberOfRecipients)
VALUES(:itemID, :companyID, :groupID, :playlistID, :name, :lastUpdate, :type, :read, :favourite, :date, :fileURL, :iconType,
:width, :height, :thumbnailURL, :pages, :appendUniqueHash, :appendLocalStoragePrefix, :active, :forceAcc, :enabledFeedback,
:hasCrop, :xres, :yres, :posx, :posy, :priority, :numberOfViews, :numberOfRecipients)
}

clearItemIdsForPlaylistID:playlistID
{
DELETE FROM groupItems
WHERE playlistID=:playlistID
}

schedule:itemID
{
SELECT * FROM schedule
WHERE itemID=:itemID
ORDER BY id
}

items:itemIDs
{
SELECT * FROM items
WHERE itemID IN (:items) AND companyID=:companyID
}

enabledFeedback:itemID:companyID
{
SELECT COALESCE(enabledFeedback, 0) FROM items
WHERE itemID=:itemID
LIMIT 1
}

sortedItems:groupIDs:companyID
{
SELECT items.* FROM items
WHERE items.companyID=:companyID
AND EXISTS (SELECT 1 FROM groupItems WHERE groupItems.itemID=items.itemID
AND (groupItems.groupID IN (:groups) OR EXISTS (SELECT 1 FROM groupData WHERE groupData.groupID IN (:groups)
AND ' > ' || groupData.pathid || ' > ' LIKE '% > ' || groupItems.groupID || ' > %')))
AND items.active=1
AND (NOT EXISTS (SELECT 1 FROM schedule WHERE schedule.itemID=items.itemID)
OR EXISTS (SELECT 1 FROM schedule WHERE schedule.itemID=items.itemID
AND (COALESCE(schedule.dateFrom, 0)=0 OR schedule.dateFrom<=CAST(strftime('%s', 'now') AS INTEGER))
AND (COALESCE(schedule.dateTo, 0)=0 OR schedule.dateTo>=CAST(strftime('%s', 'now') AS INTEGER))
AND (COALESCE(schedule.timeFrom, '')='' OR schedule.timeFrom<=:time)
AND (COALESCE(schedule.timeTo, '')='' OR schedule.timeTo>=:time)
AND (schedule.::weekday=1 OR COALESCE(schedule.mon, 0)+COALESCE(schedule.tue, 0)+COALESCE(schedule.wed, 0)
+COALESCE(schedule.thu, 0)+COALESCE(schedule.fri, 0)+COALESCE(schedule.sat, 0)+COALESCE(schedule.sun, 0)=0)))
ORDER BY items.date DESC, items.itemID DESC
}

unreadItems:groupIDs:companyID
{
SELECT * FROM (:::sortedItems:groupIDs:companyID) AS feed
WHERE COALESCE(feed.read, 0)!=1
ORDER BY feed.date DESC, feed.itemID DESC
}

unreadItems:companyID
{
SELECT items.* FROM items
WHERE items.companyID=:companyID
AND COALESCE(items.read, 0)!=1
AND EXISTS (SELECT 1 FROM groupItems JOIN locations ON locations.groupID=groupItems.groupID
WHERE groupItems.itemID=items.itemID AND locations.companyID=:companyID)
AND items.active=1
AND (NOT EXISTS (SELECT 1 FROM schedule WHERE schedule.itemID=items.itemID)
OR EXISTS (SELECT 1 FROM schedule WHERE schedule.itemID=items.itemID
AND (COALESCE(schedule.dateFrom, 0)=0 OR schedule.dateFrom<=CAST(strftime('%s', 'now') AS INTEGER))
AND (COALESCE(schedule.dateTo, 0)=0 OR schedule.dateTo>=CAST(strftime('%s', 'now') AS INTEGER))
AND (COALESCE(schedule.timeFrom, '')='' OR schedule.timeFrom<=:time)
AND (COALESCE(schedule.timeTo, '')='' OR schedule.timeTo>=:time)
AND (schedule.::weekday=1 OR COALESCE(schedule.mon, 0)+COALESCE(schedule.tue, 0)+COALESCE(schedule.wed, 0)
+COALESCE(schedule.thu, 0)+COALESCE(schedule.fri, 0)+COALESCE(schedule.sat, 0)+COALESCE(schedule.sun, 0)=0)))
ORDER BY items.date DESC, items.itemID DESC
}

items:playlistID:companyID
{
SELECT items.* FROM items
WHERE items.companyID=:companyID
AND items.itemID IN (SELECT groupItems.itemID FROM groupItems WHERE groupItems.playlistID=:playlistID)
AND items.active=1
AND (NOT EXISTS (SELECT 1 FROM schedule WHERE schedule.itemID=items.itemID)
OR EXISTS (SELECT 1 FROM schedule WHERE schedule.itemID=items.itemID
AND (COALESCE(schedule.dateFrom, 0)=0 OR schedule.dateFrom<=CAST(strftime('%s', 'now') AS INTEGER))
AND (COALESCE(schedule.dateTo, 0)=0 OR schedule.dateTo>=CAST(strftime('%s', 'now') AS INTEGER))
AND (COALESCE(schedule.timeFrom, '')='' OR schedule.timeFrom<=:time)
AND (COALESCE(schedule.timeTo, '')='' OR schedule.timeTo>=:time)
AND (schedule.::weekday=1 OR COALESCE(schedule.mon, 0)+COALESCE(schedule.tue, 0)+COALESCE(schedule.wed, 0)
+COALESCE(schedule.thu, 0)+COALESCE(schedule.fri, 0)+COALESCE(schedule.sat, 0)+COALESCE(schedule.sun, 0)=0)))
ORDER BY items.date DESC, items.itemID DESC
}

frontItems
{
SELECT items.* FROM items
WHERE items.itemID IN (SELECT groupItems.itemID FROM groupItems
JOIN locations ON locations.groupID=groupItems.groupID
WHERE locations.name LIKE 'Front' || :str)
ORDER BY items.companyID, items.itemID
}

saveAction
{
INSERT INTO actions(actionID, companyID, name, viewURL, statURL, groups, repeat, viewed, dateFrom, dateTo)
VALUES(:actionID, :companyID, :name, :viewURL, :statURL, :groups, :repeat, :viewed, :dateFrom, :dateTo)
}

action:id
{
SELECT * FROM actions
WHERE actionID=:actionID AND companyID=:companyID
LIMIT 1
}

actions:companyID
{
SELECT * FROM actions
WHERE companyID=:companyID
ORDER BY dateFrom, actionID
}

actions:groupIDs:companyID
{
SELECT actions.* FROM actions
WHERE actions.companyID=:companyID
AND EXISTS (SELECT 1 FROM groupActions WHERE groupActions.actionID=actions.actionID
AND (groupActions.groupID IN (:groups) OR EXISTS (SELECT 1 FROM groupData WHERE groupData.groupID IN (:groups)
AND ' > ' || groupData.pathid || ' > ' LIKE '% > ' || groupActions.groupID || ' > %')))
ORDER BY actions.dateFrom, actions.actionID
}

unreadActions:companyID
{
SELECT * FROM (:::actions:companyID) AS a
WHERE COALESCE(a.viewed, 0)!=:STATE_FINISHED
}

unreadActions:groupIDs:companyID
{
SELECT * FROM (:::actions:groupIDs:companyID) AS a
WHERE COALESCE(a.viewed, 0)!=:STATE_FINISHED
}

saveFrontZone
{
INSERT INTO frontZones(zoneID, companyID, `order`)
VALUES(:zoneID, :companyID, :order)
}

saveFrontZoneIDs:zoneIDs:companyID
{
DELETE FROM frontZones
WHERE companyID=:companyID AND zoneID NOT IN (:zones)
}

saveFrontRow
{
INSERT INTO frontRows(rowID, companyID, zoneID, `order`, groupID, lastModified, isDeleted)
VALUES(:rowID, :companyID, :zoneID, :order, :groupID, :lastModified, :isDeleted)
}

saveFrontRowIDs:rowIDs:companyID
{
DELETE FROM frontRows
WHERE companyID=:companyID AND rowID NOT IN (:rows)
}

saveFrontTile
{
INSERT INTO frontTiles(tileID, rowID, companyID, `order`, width, height, lastModified, isDeleted, outerPlayListID, innerPlayListID)
VALUES(:tileID, :rowID, :companyID, :order, :width, :height, :lastModified, :isDeleted, :outerPlaylistID, :innerPlaylistID)
}

saveFrontTileIDs:tileIDs:rowIDs:companyID
{
DELETE FROM frontTiles
WHERE companyID=:companyID AND rowID=:rowID AND tileID NOT IN (:tiles)
}

frontRows:companyID
{
SELECT frontRows.rowID AS rowID, frontRows.companyID AS companyID, frontRows.zoneID AS zoneID,
COALESCE(frontZones.`order`, frontRows.zoneOrder) AS zoneOrder, frontRows.`order` AS `order`,
frontRows.groupID AS groupID, frontRows.lastModified AS lastModified, frontRows.isDeleted AS isDeleted
FROM frontRows
LEFT JOIN frontZones ON frontZones.companyID=frontRows.companyID AND frontZones.zoneID=frontRows.zoneID
WHERE frontRows.companyID=:companyID AND COALESCE(frontRows.isDeleted, 0)!=1
ORDER BY zoneOrder, frontRows.`order`, frontRows.rowID
}

frontRows:companyID:groupIDs
{
SELECT * FROM (:::frontRows:companyID) AS r
WHERE r.groupID IN (:groups) OR EXISTS (SELECT 1 FROM groupData WHERE groupData.groupID IN (:groups)
AND ' > ' || groupData.pathid || ' > ' LIKE '% > ' || r.groupID || ' > %')
ORDER BY r.zoneOrder, r.`order`, r.rowID
}

frontRow:rowID:companyID
{
SELECT * FROM frontRows
WHERE rowID=:rowID AND companyID=:companyID
LIMIT 1
}

frontTiles:rowID:companyID
{
SELECT * FROM frontTiles
WHERE rowID=:rowID AND companyID=:companyID AND COALESCE(isDeleted, 0)!=1
ORDER BY `order`, tileID
}

comments:itemID:companyID
{
SELECT * FROM playlistComments
WHERE entryID=:entryID AND companyID=:companyID AND COALESCE(isDeleted, 0)!=1
ORDER BY created, commentID
}

comment:commentID:entryID:companyID
{
SELECT * FROM playlistComments
WHERE commentID=:commentID AND entryID=:entryID AND companyID=:companyID
LIMIT 1
}

saveLastReadComment:commentID:itemID:companyID
{
INSERT INTO playlistCommentsRead(companyID, itemID, commentID)
VALUES(:companyID, :itemID, :commentID)
}

lastReadCommentID:itemID:companyID:userID
{
SELECT MAX(
COALESCE((SELECT MAX(commentID) FROM playlistCommentsRead WHERE companyID=:companyID AND itemID=:itemID), 0),
COALESCE((SELECT MAX(value) FROM offlineActions WHERE companyID=:companyID AND objectID=:itemID AND key=:key_viewcomments), 0))
}

unreadComments:itemID:companyID:userID
{
SELECT * FROM playlistComments
WHERE entryID=:entryID AND companyID=:companyID AND COALESCE(isDeleted, 0)!=1
AND COALESCE(userID, 0)!=:userID AND commentID>:lastReadCommentID
ORDER BY commentID
}

offlineComment:commentID:entryID:companyID:key
{
SELECT * FROM offlineComments
WHERE commentID=:commentID AND entryID=:entryID AND companyID=:companyID AND key=:key
LIMIT 1
}

anyPendingOfflineAction
{
SELECT * FROM offlineActions
WHERE COALESCE(synced, 0)=0 AND COALESCE(attemptTimestamp, 0)<=:attemptTimestamp
AND key NOT IN (:offlinekeys) AND NOT (key=:key_editcomment AND objectSubID<0)
ORDER BY id
LIMIT 1
}

removeOfflineAction
{
UPDATE offlineActions SET synced=1
WHERE id=:id
}

resetTimerForOfflineActions
{
UPDATE offlineActions SET attemptTimestamp=0
}

increaseTimerForOfflineAction
{
UPDATE offlineActions SET attemptTimestamp=:attemptTimestamp
WHERE id=:id
}

attemptCounter:companyID:objectID:objectSubID:key:value
{
SELECT COALESCE(attemptCounter, 0) FROM offlineActions
WHERE objectID=:objectID AND objectSubID=:objectSubID AND key=:key AND value=:value
}

increaseAttemptsForOfflineAction
{
UPDATE offlineActions SET attemptCounter=COALESCE(attemptCounter, 0)+1, attemptTimestamp=:attemptTimestamp
WHERE id=:id
}

clearOfflineComments
{
DELETE FROM offlineComments
WHERE NOT EXISTS (SELECT 1 FROM offlineActions WHERE offlineActions.key=offlineComments.key
AND offlineActions.companyID=offlineComments.companyID AND offlineActions.objectID=offlineComments.entryID
AND offlineActions.objectSubID=offlineComments.commentID)
}

clearOfflineActions
{
DELETE FROM offlineActions
WHERE COALESCE(synced, 0)=1 OR (key IN (:commentkeys) AND NOT EXISTS (SELECT 1 FROM offlineComments WHERE offlineComments.key=offlineActions.key
AND offlineComments.companyID=offlineActions.companyID AND offlineComments.entryID=offlineActions.objectID
AND offlineComments.commentID=offlineActions.objectSubID))
}

pubCompany:companyID
{
SELECT * FROM publishCompanies
WHERE companyID=:companyID
LIMIT 1
}

pubTemplates:groupID:companyID
{
SELECT publishTemplates.* FROM publishTemplates
WHERE publishTemplates.companyID=:companyID
AND (NOT EXISTS (SELECT 1 FROM publishTemplateGroupLocks WHERE publishTemplateGroupLocks.companyID=publishTemplates.companyID
AND publishTemplateGroupLocks.templateID=publishTemplates.templateID)
OR EXISTS (SELECT 1 FROM publishTemplateGroupLocks WHERE publishTemplateGroupLocks.companyID=publishTemplates.companyID
AND publishTemplateGroupLocks.templateID=publishTemplates.templateID AND publishTemplateGroupLocks.groupID IN (:groups)))
ORDER BY publishTemplates.name COLLATE NOCASE, publishTemplates.templateID
}
